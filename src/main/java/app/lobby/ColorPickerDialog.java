/*
 * Shows a hue picker: a ring painted with a sweep gradient around a center dot holding the current
 * color. A touch outside the dot recolors it from the touch angle, using the same hue table that
 * paints the ring. A press that starts in the dot and is released inside it reports the dot's
 * color, and the dialog then dismisses itself.
 */
package app.lobby;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerDialog extends Dialog {
	public static interface OnColorListener {
		void onColorPicked(int color);
	}

	public OnColorListener listener;
	public int initialColor;

	public ColorPickerDialog(Context context, OnColorListener listener, int initialColor) {
		super(context);
		this.listener = listener;
		this.initialColor = initialColor;
	}

	/**
	 * Stops run from red through magenta, blue, cyan, green and yellow back to red; the repeated
	 * end closes the loop, so hue 0 and hue 1 match.
	 */
	public static final int[] HUE_COLORS = { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };
	/**
	 * Returns dc plus the rounded share f of the gap to sc, so f 0 gives dc and f 1 gives sc; dc
	 * 0, sc 255, f 0.5 gives 128.
	 */
	public static int lerpInt(int dc, int sc, float f) {
		return Math.round(f * (sc - dc)) + dc;
	}

	public static int colorAtHue(float hue) {
		if (hue <= 0) {
			return HUE_COLORS[0];
		}
		if (hue >= 1) {
			return HUE_COLORS[HUE_COLORS.length - 1];
		}
		// A hue inside (0,1) times six gives a stop index of at most 5, so i0 + 1 stays in the
		// table. The fraction left is the blend: 0.25 becomes 1.5, which blends stops 1 and 2
		// halfway to 0xFF8000FF.
		hue *= HUE_COLORS.length - 1;
		int i0 = (int) hue;
		hue -= i0;
		int dc = HUE_COLORS[i0];
		int sc = HUE_COLORS[i0 + 1];
		int a = lerpInt(Color.alpha(dc), Color.alpha(sc), hue);
		int r = lerpInt(Color.red(dc), Color.red(sc), hue);
		int g = lerpInt(Color.green(dc), Color.green(sc), hue);
		int b = lerpInt(Color.blue(dc), Color.blue(sc), hue);

		return Color.argb(a, r, g, b);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Wraps the caller's listener so that a pick also closes the dialog.
		OnColorListener l = new OnColorListener() {

			public void onColorPicked(int color) {
				listener.onColorPicked(color);
				dismiss();
			}
		};

		setContentView(new ColorWheelView(getContext(), l, initialColor));
		setTitle("Pick a Color");
	}

	public static class ColorWheelView extends View {
		public Paint ringPaint;
		public Paint dotPaint;
		public float radius;
		public RectF bounds;
		public float cX;
		public float cY;
		public OnColorListener listener;
		public boolean not_ring;
		public boolean inArea;

		public ColorWheelView(Context context, OnColorListener l, int initialColor) {
			super(context);

			listener = l;

			// Centered on the origin because onDraw first moves the canvas to the view center;
			// null positions spread the stops evenly.
			Shader s = new SweepGradient(0, 0, HUE_COLORS, null);
			ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			ringPaint.setShader(s);
			ringPaint.setStyle(Paint.Style.STROKE);

			dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			dotPaint.setColor(initialColor);
		}

		@Override
		public void onDraw(Canvas canvas) {
			canvas.translate(cX, cY);
			canvas.drawOval(bounds, ringPaint);
			canvas.drawCircle(0, 0, radius, dotPaint);
			// While a dot gesture runs, an outline is drawn beyond the dot: opaque with the finger
			// inside, half transparent outside. setAlpha changes the paint color, so the color is
			// restored.
			if (not_ring) {
				int saveColor = dotPaint.getColor();
				dotPaint.setStyle(Paint.Style.STROKE);
				dotPaint.setAlpha(inArea ? 0xFF : 0x80);
				float cw = dotPaint.getStrokeWidth();
				canvas.drawCircle(0, 0, radius + cw, dotPaint);
				dotPaint.setStyle(Paint.Style.FILL);
				dotPaint.setColor(saveColor);
			}
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			int w = getMeasuredWidth();
			int h = getMeasuredHeight();
			cX = w / 2;
			cY = h / 2;

			// For a 600 pixel shorter side, the ring stroke and the dot radius are both 100 and
			// half is 250, so the stroke's outer edge lands at 300 and fits.
			int sM = w > h ? h : w;

			ringPaint.setStrokeWidth(sM / 6);
			dotPaint.setStrokeWidth(sM / 30);

			radius = sM / 6;

			float half = (sM - ringPaint.getStrokeWidth()) * 0.5f;
			bounds = new RectF(-half, -half, half, half);

			setMeasuredDimension(w, h);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float px = event.getX() - cX;
			float py = event.getY() - cY;
			boolean nowInArea = Math.sqrt(px * px + py * py) <= radius;
			int action = event.getAction();
			switch (action) {
			// A press inside the dot starts a dot gesture; any other press has no break and falls
			// into the move case, so it recolors at once.
			case MotionEvent.ACTION_DOWN:
				not_ring = nowInArea;
				if (nowInArea) {
					inArea = true;
					invalidate();
					return true;
				}
			case MotionEvent.ACTION_MOVE:
				if (not_ring) {
					if (inArea == nowInArea) {
						return true;
					}
					inArea = nowInArea;
				} else {
					// In y-down screen space atan2 grows clockwise like the gradient. Dividing by
					// a full turn and lifting negatives maps it to 0..1: straight up is -0.25,
					// which becomes 0.75.
					float angle = (float) Math.atan2(py, px);
					// one full turn in radians
					angle /= 6.283185f;

					if (angle < 0) {
						angle += 1;
					}
					dotPaint.setColor(colorAtHue(angle));
				}
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
				// A ring drag commits nothing; only a release inside the dot after a press in it
				// reports a color.
				if (not_ring) {
					if (nowInArea) {
						listener.onColorPicked(dotPaint.getColor());
					}
					not_ring = false;
					invalidate();
				}
				return true;
			}

			return true;
		}
	}
}
