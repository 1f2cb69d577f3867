/*
 * Draws one image per state, or a rounded rectangle in state 3. After setPressed(true) resets
 * fadeCount, the first five draws use alpha 125 and later draws use full opacity. States outside 1
 * to 14, including 0, draw nothing.
 */
package app.view;

import android.graphics.Canvas;

import com.game.core.GameBean;

import app.render.ColorPaint;
import app.render.Indicator;

/**
 * 控制按钮
 */
public class ControlButton extends Indicator {
    /**
     * Nothing here assigns this paint, so it must be set before the button is drawn in state 3.
     * Its alpha is changed in place on each draw.
     */
    public ColorPaint fadePaint;
    public int fadeCount;
    public boolean pressed;

    public ControlButton(GameBean gameBean) {
        super(gameBean);
    }

    /**
     * 渐入效果：fadeCount<5时以半透明(125)绘制，完成后全显(255)
     */
    public final void drawFadeStep(Canvas canvas, int imageId) {
        // fadeCount grows only while the button is drawn, so setPressed(true) gives exactly five
        // half-alpha frames, then full opacity.
        if (this.fadeCount < 5) {
            this.fadeCount++;
            this.drawImageAlpha(canvas, imageId, this.offsetX, this.offsetY, 125);
        } else {
            this.drawImage(canvas, imageId, this.offsetX, this.offsetY);
        }
    }

    /**
     * 按状态绘制控制按钮图标
     */
    public void drawByState(Canvas canvas) {
        if (this.state == 1) {
            this.drawFadeStep(canvas, 5);
        } else if (this.state == 2) {
            this.drawFadeStep(canvas, 8);
        } else if (this.state == 3) {
            // Uses the same five-frame counter as drawFadeStep, but sets the alpha on the paint
            // instead of the image. drawRoundRect scales the 230 by 100 size.
            if (this.fadeCount < 5) {
                this.fadeCount++;
                this.fadePaint.setAlpha(125);
            } else {
                this.fadePaint.setAlpha(255);
            }
            this.drawRoundRect(canvas, this.offsetX, this.offsetY, 230, 100, this.fadePaint);
        } else if (this.state == 4) {
            this.drawFadeStep(canvas, 9);
        } else if (this.state == 5) {
            this.drawFadeStep(canvas, 11);
        } else if (this.state == 6) {
            this.drawFadeStep(canvas, 12);
        } else if (this.state == 7) {
            this.drawFadeStep(canvas, 13);
        } else if (this.state == 8) {
            this.drawFadeStep(canvas, 15);
        } else if (this.state == 9) {
            this.drawFadeStep(canvas, 18);
        } else if (this.state == 10) {
            this.drawFadeStep(canvas, 16);
        } else if (this.state == 11) {
            this.drawFadeStep(canvas, 17);
        } else if (this.state == 12) {
            this.drawFadeStep(canvas, 23);
        } else if (this.state == 13) {
            this.drawFadeStep(canvas, 24);
        } else if (this.state == 14) {
            this.drawFadeStep(canvas, 25);
        }
    }

    /**
     * 设置是否渐隐
     */
    public void setPressed(boolean pressed) {
        this.pressed = pressed;
        // Only a press restarts the fade. setPressed(false) leaves fadeCount unchanged, so a
        // release does not replay the half-alpha frames.
        if (pressed) {
            this.fadeCount = 0;
        }
    }
}
