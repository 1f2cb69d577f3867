package app.net;

import app.render.ColorPaint;

public class SendTask {
    public byte[] payload;
    public String host;
    public int priority;
    public String name;
    public boolean inFlight;
    public int retries;
    public ColorPaint config;
}
