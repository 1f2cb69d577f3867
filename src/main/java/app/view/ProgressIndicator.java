/*
 * Full-screen overlay whose alpha is driven by a small state machine. State 1 starts a fade-in
 * through state 4 that holds at 255 in state 2. State 3 starts a fade-out through state 5 that
 * ends hidden in state 0. updateFade advances the fade from elapsed time, and drawOverlay fills
 * the screen with paint 11 at the current alpha.
 */
package app.view;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.game.core.GameBean;

import app.render.Indicator;
import game.config.ScreenConfig;

/**
 * 全屏渐变遮罩
 */
public class ProgressIndicator extends Indicator {
    public int alpha;

    /**
     * 绘制全屏叠加层
     * 公式: paints[11].setAlpha(alpha)，绘制全屏填充矩形
     * 在state 1,4,3,5,2时绘制
     */
    public void drawOverlay(Canvas canvas) {
        if (this.state == 1 || this.state == 4 || this.state == 3
                || this.state == 5 || this.state == 2) {
            Paint overlayPaint = this.getPaint(11);
            // This changes the alpha of the cached paint in place, so any other user of paint 11
            // sees it.
            overlayPaint.setAlpha(this.alpha);
            canvas.save();
            canvas.drawRect(0.0f, 0.0f, ScreenConfig.width, ScreenConfig.height, overlayPaint);
            canvas.restore();
        }
    }

    public ProgressIndicator(GameBean gameBean) {
        super(gameBean);
    }

    /**
     * 淡入淡出alpha更新
     * state==1: alpha=0, → state=4
     * state==4: alpha += millis/2, if alpha>255: alpha=255, → state=2
     * state==3: alpha=255, → state=5
     * state==5: alpha-=25(millis>255) or alpha-=millis/2, if alpha<0: 0, → state=0
     * state==2: alpha=255
     */
    public void updateFade(long millis) {
        if (this.state == 1) {
            this.alpha = 0;
            this.state = 4;
        } else if (this.state == 4) {
            // Example: alpha 200 plus 120 ms adds 60 to reach 260, which clamps to 255 and ends
            // the fade-in.
            this.alpha += (int)(millis / 2L);
            if (this.alpha > 255) {
                this.alpha = 255;
                this.state = 2;
            }
        }
        else if (this.state == 3) {
            this.alpha = 255;
            this.state = 5;
        } else if (this.state == 5) {
            // A frame longer than 255 ms takes off only 25, so a long stall does not clear the
            // overlay at once; for example 300 ms from 255 gives 230.
            if (millis > 255L) {
                this.alpha -= 25;
            } else {
                this.alpha -= (int)(millis / 2L);
            }
            if (this.alpha < 0) {
                this.alpha = 0;
                this.state = 0;
            }
        } else if (this.state == 2) {
            this.alpha = 255;
        }
    }
}
