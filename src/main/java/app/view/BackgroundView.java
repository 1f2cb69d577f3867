/*
 * Draws one of two cached images at the widget's offset, depending on state. Any state other than
 * 0 or 1 draws nothing.
 */
package app.view;

import android.graphics.Canvas;

import com.game.core.GameBean;

import app.render.Indicator;

public class BackgroundView extends Indicator {

    public BackgroundView(GameBean gameBean) {
        super(gameBean);
    }

    /**
     * 在offsetX/offsetY处按状态绘制图标
     * state==0 → icon1, state==1 → icon3
     */
    public void drawArrow(Canvas canvas) {
        if (this.state == 0) {
            this.drawImage(canvas, 1, this.offsetX, this.offsetY);
        } else if (this.state == 1) {
            this.drawImage(canvas, 3, this.offsetX, this.offsetY);
        }
    }
}
