/*
 * Shared base for on-screen widgets. It takes the image and paint caches from GameBean and offers
 * helpers that turn design-space coordinates into screen pixels, scaling x by
 * ScreenConfig.baseScale and y by ScreenConfig.fontScale, before drawing images, rectangles,
 * rounded rectangles and text. Subclasses set state and position, then call these helpers from
 * their own draw methods. Hit testing uses bounds that setBounds scales once by the current scale.
 */
package app.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.game.core.GameBean;

import common.util.codec.PacketCodec;
import game.cache.DrawableCache;
import game.cache.PaintCache;
import game.config.ScreenConfig;

/**
 * 状态指示器基类：提供图片/矩形/圆角矩形/文字等绘制工具方法
 */
public class Indicator {
    public int offsetX;           // X偏移量
    public int offsetY;           // Y偏移量
    /**
     * Left, top, right and bottom relative to the offset. The array stays null until setBounds
     * runs, so contains needs setBounds first.
     */
    public int[] scaledBounds;    // 缩放边界数组
    public int[] baseBounds = new int[0]; // 基础边界数组
    public int state;
    public int step;
    public float scale = 1.0f;   // 缩放比例
    public DrawableCache images;
    public PaintCache paints;

    public Indicator(GameBean gameBean) {
        this.images = gameBean.drawableCache;
        this.paints = gameBean.paintCache;
    }

    public void drawImage(Canvas canvas, int imageIndex, int offsetX, int offsetY) {
        Drawable drawable = this.images.getDrawable(imageIndex);
        PacketCodec.drawDrawable(canvas, drawable, offsetX, offsetY, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    /**
     * Alpha is set back to 255 afterwards, so later plain draws of the same drawable are opaque.
     */
    public void drawImageAlpha(Canvas canvas, int imageIndex, int offsetX, int offsetY, int alpha) {
        Drawable drawable = this.images.getDrawable(imageIndex);
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        drawable.setAlpha(alpha);
        PacketCodec.drawDrawable(canvas, drawable, offsetX, offsetY, width, height);
        drawable.setAlpha(255);
    }

    public void drawRect(Canvas canvas, float offsetX, float offsetY, float width, float height, ColorPaint paint) {
        float x = offsetX * ScreenConfig.baseScale;
        float y = offsetY * ScreenConfig.fontScale;
        float w = width * ScreenConfig.baseScale;
        float h = height * ScreenConfig.fontScale;
        int alignMode = paint.alignMode;
        canvas.save();
        // alignMode 1 treats the offset as the centre and width and height as half sizes; for
        // example x 100 and w 50 at scale 1 span 50 to 150.
        if (alignMode == 1) {
            canvas.drawRect(x - w, y - h, x + w, y + h, paint);
        } else {
            canvas.drawRect(x, y, x + w, y + h, paint);
        }
        canvas.restore();
    }

    public void drawRoundRect(Canvas canvas, int offsetX, int offsetY, int width, int height, ColorPaint paint) {
        float x = offsetX * ScreenConfig.baseScale;
        float y = offsetY * ScreenConfig.fontScale;
        float w = width * ScreenConfig.baseScale;
        float h = height * ScreenConfig.fontScale;
        RectF rect = paint.rectF;
        int alignMode = paint.alignMode;
        if (alignMode == 1) {
            rect.set(x - w, y - h, x + w, y + h);
        } else {
            rect.set(x, y, x + w, y + h);
        }
        // The corner radius is ScreenConfig.strokeWidth capped at the smaller of w and h; for
        // example w 230, h 100 and strokeWidth 120 give radius 100.
        float radius = ScreenConfig.strokeWidth;
        if (w > h) {
            if (radius > h) {
                radius = h;
            }
        } else {
            if (radius > w) {
                radius = w;
            }
        }
        canvas.save();
        canvas.drawRoundRect(rect, radius, radius, paint);
        canvas.restore();
    }

    public void drawText(Canvas canvas, String text, int offsetX, int offsetY, ColorPaint paint) {
        // Null text or a null paint is logged and nothing is drawn.
        if (text == null) {
            Log.v("TEST", "drawText == null");
        } else if (paint != null) {
            float x = offsetX * ScreenConfig.baseScale;
            float y = offsetY * ScreenConfig.fontScale;
            if (paint.getTextAlign() == Paint.Align.CENTER) {
                y += paint.baseline;
            } else {
                // For non-centred text the measured ink bounds shift the anchor, so the top-left
                // of the visible glyphs lands at (x, y). The result goes into the paint's own
                // textBounds.
                paint.getTextBounds(text, 0, text.length(), paint.textBounds);
                x -= paint.textBounds.left;
                y -= paint.textBounds.top;
            }
            canvas.save();
            canvas.drawText(text, x, y, paint);
            canvas.restore();
        } else {
            Log.v("TEST", "paint==null");
        }
    }

    public boolean contains(int touchX, int touchY) {
        int boundLeft = this.scaledBounds[0];
        int boundTop = this.scaledBounds[1];
        int boundRight = this.scaledBounds[2] + this.offsetX;
        int boundBottom = this.scaledBounds[3] + this.offsetY;
        // All tests are strict, so touches on the edges miss. Example: bounds {0,0,100,50} at
        // offset (10,20) accept x 11 to 109 and y 21 to 69.
        return touchX > boundLeft + this.offsetX
                && touchX < boundRight
                && touchY > boundTop + this.offsetY
                && touchY < boundBottom;
    }

    /**
     * Scaled values are truncated and use scale as it is now; a later change to scale has no
     * effect until setBounds runs again. Example: 101 at scale 0.5 gives 50.
     */
    public void setBounds(int[] baseValues) {
        this.baseBounds = new int[baseValues.length];
        for (int index = 0; index < baseValues.length; index++) {
            this.baseBounds[index] = baseValues[index];
        }
        float scale = this.scale;
        this.scaledBounds = new int[this.baseBounds.length];
        int index = 0;
        while (index < this.scaledBounds.length) {
            this.scaledBounds[index] = (int) (baseValues[index] * scale);
            index++;
        }
    }

    public ColorPaint getPaint(int paintIndex) {
        return this.paints.getPaint(paintIndex);
    }

    public void setState(int state) {
        // step restarts at zero on every state change, including a change to the same state.
        this.step = 0;
        this.state = state;
    }

    public void setPosition(int[] position) {
        // Only the first two entries are read; the array needs at least two.
        this.offsetX = position[0];
        this.offsetY = position[1];
    }

    public void clipRect(Canvas canvas, int offsetX, int offsetY, int width, int height) {
        float x = offsetX * ScreenConfig.baseScale;
        float y = offsetY * ScreenConfig.fontScale;
        float w = width * ScreenConfig.baseScale;
        float h = height * ScreenConfig.fontScale;
        canvas.save();
        // The clip stays active after this call, so the caller must call canvas.restore() to end
        // it.
        canvas.clipRect(x, y, x + w, y + h);
    }
}
