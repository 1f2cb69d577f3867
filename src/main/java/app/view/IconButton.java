/*
 * Draws text chosen by state. States 1 to 3 draw the widget's own text at its offset, and states 4
 * to 8 draw fixed strings from Labels at positions that Labels supplies. Several states draw the
 * same text twice with two paints, and the first pass lies underneath.
 */
package app.view;

import android.graphics.Canvas;

import com.game.core.GameBean;

import app.render.Indicator;
import game.config.Labels;

/**
 * 按状态绘制的文字标签
 */
public class IconButton extends Indicator {
    /**
     * Read only in state 5, where it selects an entry of Labels.rotationNames and must be a valid
     * index there.
     */
    public int index;
    public String text;

    public IconButton(GameBean gameBean) {
        super(gameBean);
    }

    /**
     * 同一文字绘制两遍
     * 公式: drawText(canvas, label, pos[0], pos[1], paints[10]) + drawText(canvas, label, pos[0], pos[1], paints[9])
     */
    public final void drawLabel(Canvas canvas, String label, int[] pos) {
        // The paint-10 pass is drawn first, so the paint-9 pass at the same anchor lands on top of
        // it.
        this.drawText(canvas, label, pos[0], pos[1], this.getPaint(10));
        this.drawText(canvas, label, pos[0], pos[1], this.getPaint(9));
    }

    /**
     * 按状态绘制文字，state 1-8
     */
    public void drawStatus(Canvas canvas) {
        if (this.state == 1) {
            this.drawText(canvas, this.text, this.offsetX, this.offsetY, this.getPaint(8));
        } else if (this.state == 2) {
            this.drawText(canvas, this.text, this.offsetX, this.offsetY, this.getPaint(28));
            this.drawText(canvas, this.text, this.offsetX, this.offsetY, this.getPaint(27));
        } else if (this.state == 3) {
            this.drawText(canvas, this.text, this.offsetX, this.offsetY, this.getPaint(20));
        } else if (this.state == 4) {
            this.drawText(canvas, Labels.waterText, Labels.timerPos[0], Labels.timerPos[1], this.getPaint(21));
        } else if (this.state == 5) {
            this.drawText(canvas, Labels.rotationNames[this.index],
                    Labels.sidePos[0], Labels.sidePos[1], this.getPaint(23));
            this.drawText(canvas, Labels.rotationNames[this.index],
                    Labels.sidePos[0], Labels.sidePos[1], this.getPaint(22));
        } else if (this.state == 7) {
            this.drawLabel(canvas, Labels.serviceOpenLabel, Labels.resultPosAlt);
        } else if (this.state == 8) {
            // Messages and seat positions are paired by index, so seatPositions needs at least as
            // many entries as cameraOkMessages.
            for (int i = 0; i < Labels.cameraOkMessages.length; i++) {
                this.drawLabel(canvas, Labels.cameraOkMessages[i], Labels.seatPositions[i]);
            }
        } else if (this.state == 6) {
            this.drawText(canvas, Labels.drawOverLabel, Labels.resultPos[0], Labels.resultPos[1], this.getPaint(25));
            this.drawText(canvas, Labels.drawOverLabel, Labels.resultPos[0], Labels.resultPos[1], this.getPaint(24));
        }
    }
}
