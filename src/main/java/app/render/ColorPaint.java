/*
 * Anti-aliased Paint whose stroke width, and font size when given, are multiplied by
 * ScreenConfig.baseScale. It also carries a scratch RectF and Rect and an alignMode flag that
 * Indicator's drawing helpers read.
 */
package app.render;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import game.config.ScreenConfig;

/**
 * 颜色画笔：自动缩放线宽和字号
 */
public class ColorPaint extends Paint {
    public float baseline;
    public int alignMode;
    public RectF rectF = new RectF();
    public Rect textBounds = new Rect();

    public ColorPaint(int alpha, int red, int green, int blue) {
        this.setAntiAlias(true);
        this.setARGB(alpha, red, green, blue);
    }

    @Override
    public void setStrokeWidth(float width) {
        // Callers pass unscaled widths, for example 2 with baseScale 1.5 becomes 3.
        super.setStrokeWidth(ScreenConfig.baseScale * width);
    }

    public ColorPaint(int alpha, int red, int green, int blue, int fontSize) {
        float scaledSize = ScreenConfig.baseScale * fontSize;
        this.setAntiAlias(true);
        this.setTypeface(Typeface.DEFAULT_BOLD);
        this.setARGB(alpha, red, green, blue);
        this.setTextSize(scaledSize);
        // Indicator.drawText adds baseline to y for centre-aligned text; for example scaled size
        // 40 and descent 10 give 15.
        baseline = (scaledSize - this.getFontMetrics().descent) / 2.0f;
    }

    public ColorPaint(int colorVal) {
        this.setColor(colorVal);
        this.setAntiAlias(true);
    }
}
