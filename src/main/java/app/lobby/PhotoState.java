package app.lobby;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import app.render.ColorPaint;
import game.config.ScreenConfig;

public class PhotoState {
	public Bitmap bitmap;
	public int width;

	public int height;

	public int state;
	public float alpha;
	public float speed;
	public float offsetX;
	public float offsetY;
	public double angle;
	public float scale;
	public TransformMatrix matrix = new TransformMatrix();
	public String label = "";
	public int lastX;
	public int lastY;
	public byte[] data;
	public int frameIndex;

	/**
	 * Null text is logged and nothing is drawn.
	 */
	public static void drawText(Canvas canvas, String text, float x, float y, ColorPaint paint) {
		if (text == null) {
			Log.v("TEST", "drawText == null");
			return;
		}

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

	/**
	 * Post operations apply in call order: centre the image on its midpoint, scale it, then move
	 * it to the middle of the screen.
	 */
	public void updateMatrix() {
		lastY = 0;
		matrix.reset();
		matrix.postTranslate(-width / 2, -height / 2);
		matrix.postScale(scale, scale);
		matrix.postTranslate(ScreenConfig.width / 2, ScreenConfig.height / 2);
	}
}
