/*
 * Per-session record in socketServer.sessions: FrameServer fills payload and sets inFlight, and
 * SendThread delivers payload to host and then clears inFlight.
 */
package app.net;

import app.render.ColorPaint;

public class SendTask {
    public byte[] payload;
    public String host;
    public int color;
    public String name;
    public boolean inFlight;
    public int id;
    public ColorPaint paint;
}
