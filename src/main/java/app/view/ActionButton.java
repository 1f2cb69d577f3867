/*
 * Draws one cached image at the widget's offset, chosen by state. States outside 1 to 9, including
 * the default 0, draw nothing.
 */
package app.view;

import android.graphics.Canvas;

import com.game.core.GameBean;

import app.render.Indicator;

public class ActionButton extends Indicator {
    public ActionButton(GameBean gameBean) {
        super(gameBean);
    }

    /**
     * 按当前状态索引绘制一个图标
     * state==1→图6, ==2→图7, ==3→图4, ==4→图10,
     * state==5→图14, ==6→图19, ==7→图20, ==8→图21, ==9→图22
     */
    public void drawIcon(Canvas canvas) {
        // The branches differ only in the image index, so a new state needs its own branch.
        // Nothing here changes state or step.
        if (this.state == 1) {
            this.drawImage(canvas, 6, this.offsetX, this.offsetY);
        } else if (this.state == 2) {
            this.drawImage(canvas, 7, this.offsetX, this.offsetY);
        } else if (this.state == 3) {
            this.drawImage(canvas, 4, this.offsetX, this.offsetY);
        } else if (this.state == 4) {
            this.drawImage(canvas, 10, this.offsetX, this.offsetY);
        } else if (this.state == 5) {
            this.drawImage(canvas, 14, this.offsetX, this.offsetY);
        } else if (this.state == 6) {
            this.drawImage(canvas, 19, this.offsetX, this.offsetY);
        } else if (this.state == 7) {
            this.drawImage(canvas, 20, this.offsetX, this.offsetY);
        } else if (this.state == 8) {
            this.drawImage(canvas, 21, this.offsetX, this.offsetY);
        } else if (this.state == 9) {
            this.drawImage(canvas, 22, this.offsetX, this.offsetY);
        }
    }
}
