/*
 * Moves the dialog window by a fixed step every 30 ms, driven by posting itself as a Runnable, and
 * removes the window on the twentieth step. Each step changes the shared dialogParams in place and
 * then applies them to the window.
 */
package app.webcam.overlay;

import android.content.Context;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.game.core.GameBean;
import com.game.window.WebcamService;

/**
 * A small window that slides from the main window to the screen centre in 20 frames, then goes.
 */
public class SlideOutView extends FrameLayout implements Runnable {
    public Context context;
    public GameBean gameBean;
    public WebcamService service;
    public ParticleView particleView;
    public int stepX;
    public int stepY;
    public int targetX;
    public int targetY;
    public int frame;

    public SlideOutView(Context context, GameBean gameBean, WebcamService service) {
        super(context);
        this.context = context;
        this.gameBean = gameBean;
        this.service = service;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // particleView must be set before this view is attached, since it is added here as the
        // full-size child.
        addView(particleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The first step runs 30 ms after attachment; each later step posts the next one itself.
        postDelayed(this, 30);
    }

    @Override
    public void run() {
        WindowManager.LayoutParams params = service.windowParams.dialogParams;
        params.x += stepX;
        params.y += stepY;
        // frame counts finished steps: steps 1 to 19 update the window, and step 20 writes the
        // target into the shared params and removes the window, which ends the posting.
        frame++;
        if (frame < 20) {
            service.windowManager.updateViewLayout(this, params);
            postDelayed(this, 30);
        } else {
            params.x = targetX;
            params.y = targetY;
            service.windowManager.removeView(this);
        }
    }
}
