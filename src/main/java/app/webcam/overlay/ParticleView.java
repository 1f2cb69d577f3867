/*
 * Draws, only in mode 4, a rectangle filled with the colour paint and the label over it at the
 * centre; any other mode draws nothing.
 */
package app.webcam.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.render.ColorPaint;

/**
 * A viewer's colour square with the first letter of its name (mode 4).
 */
public class ParticleView extends View {
    public String label;
    public int viewWidth;
    public int viewHeight;
    public ColorPaint colorPaint;
    public Paint textPaint;
    public Paint outlinePaint;
    public float textBaseline;
    public int mode;

    public ParticleView(Context context) {
        super(context);
    }

    /**
     * Invalidates at once so a mode change shows without waiting for another redraw.
     */
    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mode == 4) {
            canvas.drawRect(0, 0, viewWidth, viewHeight, colorPaint);
            float x = viewWidth / 2;
            // textBaseline is added to the vertical centre, so the text baseline sits that far
            // below half the height.
            float y = viewHeight / 2 + textBaseline;
            // The outline is drawn first so the text paint covers its inside.
            canvas.drawText(label, x, y, outlinePaint);
            canvas.drawText(label, x, y, textPaint);
        }
    }
}
