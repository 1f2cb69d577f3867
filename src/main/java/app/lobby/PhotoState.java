/*
 * Holds a photo frame's view state: bitmap, frame size, scale and pan fields, and a matrix that
 * centers the scaled frame on screen, plus a text drawing helper.
 */
package app.lobby;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import app.render.ColorPaint;
import game.config.ScreenConfig;

public class PhotoState {
	public Bitmap bitmap;
	public int frameWidth;

	public int frameHeight;

	public int stage;
	public float lastScale;
	public float zoom;
	public float lastX;
	public float lastY;
	public double lastDistance;
	public float scale;
	public TransformMatrix matrix = new TransformMatrix();
	public String photoPath = "";
	public int mode;
	public int rotation;
	public byte[] frameData;
	public int pointerSamples;

	public static void drawText(Canvas canvas, String text, float x, float y, ColorPaint paint) {
		if (text == null) {
			Log.v("TEST", "drawText == null");
			return;
		}

		// Centered text only moves down by the paint's baseline; other alignments measure the text
		// so the top-left of its bounds lands on (x, y).
		if (paint.getTextAlign() == Paint.Align.CENTER) {
			y += paint.baseline;
		}
		else {
			paint.getTextBounds(text, 0, text.length(), paint.textBounds);
			x -= paint.textBounds.left;
			y -= paint.textBounds.top;
		}

		canvas.save();
		canvas.drawText(text, x, y, paint);
		canvas.restore();
	}

	public void updateMatrix() {
		rotation = 0;
		matrix.reset();
		// For a 200x100 frame, scale 2 and a 1080x1920 screen, corner (0,0) goes to (-100,-50),
		// then (-200,-100), then (340,860).
		matrix.postTranslate(-frameWidth / 2, -frameHeight / 2);
		matrix.postScale(scale, scale);
		matrix.postTranslate(ScreenConfig.width / 2, ScreenConfig.height / 2);
	}
}
