/*
 * Starts a looper on whatever thread runs it and stores a Handler bound to that looper, with the
 * given callback, in the frame server's handler field. Messages posted to fs.handler then run on
 * that thread; the field is null until run executes, and Looper.loop blocks until the looper is
 * quit.
 */
package app.net;

import android.os.Handler;
import android.os.Looper;

public class HandlerStarter implements Runnable {
    public final FrameServer fs;
    public final Handler.Callback callback;
    public HandlerStarter(FrameServer fs,Handler.Callback callback){
        this.fs = fs;
        this.callback = callback;
    }

    @Override
    public void run() {
        Looper.prepare();
        fs.handler = new Handler(Looper.myLooper(), callback);
        Looper.loop();
    }
}
