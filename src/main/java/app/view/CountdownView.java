/*
 * Draws a ring of eight coloured dots that turns around a centre. In state 1 the ring is drawn
 * alone; in states 2 and 5 it is drawn over a full-screen rectangle and a message box. States 3
 * and 4 draw only a box with a fixed label. rotate advances angle and recomputes orbitPoints
 * around a centre and radius taken from Labels, and drawOrbit adds the offset and scales them.
 * Because orbitPoints start at zero, every dot sits at the offset until rotate has run once.
 */
package app.view;

import android.graphics.Canvas;

import com.game.core.GameBean;

import app.render.ColorPaint;
import app.render.Indicator;
import game.config.Labels;
import game.config.ScreenConfig;

/**
 * 轨道视图
 * 8个圆点成圆形排列，随状态旋转动画
 * state==1: 圆点半径20
 * state==5/2: 圆点半径10
 */
public class CountdownView extends Indicator {
    /**
     * Grows by 0.04 radians on each rotate call and never wraps, so one full turn takes about 157
     * calls.
     */
    public float angle;
    /**
     * Offsets from offsetX and offsetY in unscaled units, written only by rotate. The row index
     * also selects the dot's paint through Labels.rankOrder.
     */
    public int[][] orbitPoints = new int[8][2]; // 8个圆点坐标
    public float angleStep = 0.7853982f;   // 每个点角度间隔 PI/4

    public CountdownView(GameBean gameBean) {
        super(gameBean);
    }

    /**
     * 绘制轨道视图
     * state==1: 只绘制圆点
     * state==5/2: 整屏矩形 + 圆角矩形 + 文字 + 圆点
     * state==3: 圆角矩形 + quitLabel
     * state==4: 圆角矩形 + cameraErrorLabel
     */
    public void drawOrbit(Canvas canvas) {
        // rankOrder must hold at least eight paint indices, one for each dot.
        int[] rankColors = Labels.rankOrder;
        int[] offsetPos = Labels.offsetPos;
        if (this.state == 1) {
            // 以offsetX/offsetY为基准绘制8个圆点
            for (int rank = 0; rank < this.orbitPoints.length; rank++) {
                float dotX = this.offsetX + this.orbitPoints[rank][0];
                float dotY = this.offsetY + this.orbitPoints[rank][1];
                ColorPaint colorPaint = this.getPaint(rankColors[rank]);
                // x scales by baseScale and y by fontScale, as in Indicator, but the radius uses
                // baseScale alone so the dots stay circular.
                float drawX = dotX * ScreenConfig.baseScale;
                float drawY = dotY * ScreenConfig.fontScale;
                float radius = ScreenConfig.baseScale * 20.0f;
                canvas.save();
                canvas.drawCircle(drawX, drawY, radius, colorPaint);
                canvas.restore();
            }
        } else if (this.state == 5 || this.state == 2) {
            // 绘制整屏矩形
            this.drawRect(canvas, 0.0f, 0.0f, 1280.0f, 752.0f, this.getPaint(6));
            // 绘制圆角矩形背景
            this.drawRoundRect(canvas, this.offsetX, this.offsetY, 300, 200, this.getPaint(2));
            // 按状态绘制文字
            if (this.state == 2) {
                // The label sits at the offset plus offsetPos. States 3 and 4 place their text at
                // the offset itself.
                this.drawText(canvas, Labels.quitLabel,
                        this.offsetX + offsetPos[0], this.offsetY + offsetPos[1],
                        this.getPaint(3));
            } else if (this.state == 5) {
                this.drawText(canvas, Labels.joinLabel,
                        this.offsetX + offsetPos[0], this.offsetY + offsetPos[1],
                        this.getPaint(3));
            }
            // 绘制旋转轨道圆点（半径10）
            for (int rank = 0; rank < this.orbitPoints.length; rank++) {
                float dotX = this.offsetX + this.orbitPoints[rank][0];
                float dotY = this.offsetY + this.orbitPoints[rank][1];
                ColorPaint colorPaint = this.getPaint(rankColors[rank]);
                float drawX = dotX * ScreenConfig.baseScale;
                float drawY = dotY * ScreenConfig.fontScale;
                float radius = ScreenConfig.baseScale * 10.0f;
                canvas.save();
                canvas.drawCircle(drawX, drawY, radius, colorPaint);
                canvas.restore();
            }
        } else if (this.state == 3) {
            // 圆角矩形 + quitLabel
            this.drawRoundRect(canvas, this.offsetX, this.offsetY, 300, 200, this.getPaint(4));
            this.drawText(canvas, Labels.quitLabel, this.offsetX, this.offsetY, this.getPaint(5));
        } else if (this.state == 4) {
            // 圆角矩形 + cameraErrorLabel
            this.drawRoundRect(canvas, this.offsetX, this.offsetY, 300, 200, this.getPaint(4));
            this.drawText(canvas, Labels.cameraErrorLabel, this.offsetX, this.offsetY, this.getPaint(5));
        }
    }

    /**
     * 旋转更新
     * state==1: 旋转 angle += 0.04f, 计算 orbitPoints 使用 timerRect 参数
     * state==5/2: 旋转 angle += 0.04f, 计算 orbitPoints 使用 marginSpec 参数
     */
    public void rotate() {
        // Both branches read a triple from Labels: elements 0 and 1 are the centre and element 2
        // is the radius. Example: centre (100,100), radius 50, rank 2 and angle 0 give an angle of
        // pi/2, so the dot lands at (100,150) after the int cast truncates the tiny cosine to 0.
        // States 3 and 4 do not rotate.
        if (this.state == 1) {
            this.angle += 0.04f;
            for (int rank = 0; rank < this.orbitPoints.length; rank++) {
                this.orbitPoints[rank][0] = Labels.timerRect[0]
                        + (int)(Labels.timerRect[2]
                        * Math.cos(this.angleStep * rank + this.angle));
                this.orbitPoints[rank][1] = Labels.timerRect[1]
                        + (int)(Labels.timerRect[2]
                        * Math.sin(this.angleStep * rank + this.angle));
            }
        } else if (this.state == 5 || this.state == 2) {
            this.angle += 0.04f;
            for (int rank = 0; rank < this.orbitPoints.length; rank++) {
                this.orbitPoints[rank][0] = Labels.marginSpec[0]
                        + (int)(Labels.marginSpec[2]
                        * Math.cos(this.angleStep * rank + this.angle));
                this.orbitPoints[rank][1] = Labels.marginSpec[1]
                        + (int)(Labels.marginSpec[2]
                        * Math.sin(this.angleStep * rank + this.angle));
            }
        }
    }
}
