package app.webcam.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.game.core.GameBean;
import com.game.window.WebcamService;

/**
 * The remove bubble shown while the main window is dragged.
 */
public class FloatingBubbleView extends View {
    public GameBean gameBean;
    public WebcamService service;
    public boolean touched; // the dragged window is over the bubble

    public FloatingBubbleView(Context context, GameBean gameBean, WebcamService service) {
        super(context);
        this.gameBean = gameBean;
        this.service = service;
    }

    /**
     * Redrawn when touched changes; CameraOverlayView calls invalidate after setting it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // 45 = window_remove, 46 = window_touch
        Drawable drawable = gameBean.drawableCache.getDrawable(touched ? 46 : 45);
        // The bounds follow the view's own size, so the drawable fills the bubble window at any
        // scale.
        drawable.setBounds(0, 0, getWidth(), getHeight());
        drawable.draw(canvas);
    }
}
