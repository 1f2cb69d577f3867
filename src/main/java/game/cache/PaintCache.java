/*
 * Lazily creates and caches a ColorPaint for each id from 1 to 28, so all callers of one id share
 * a single paint object and any setting changed on it is seen wherever it is used. Each case
 * passes fixed values to the ColorPaint constructor, then may adjust text alignment, colour, style
 * or stroke width.
 */
package game.cache;

import android.graphics.Paint;
import android.util.SparseArray;

import com.game.core.GameBean;

import app.render.ColorPaint;

public class PaintCache {
    /**
     * Has no eviction; each id keeps its paint for the life of this object.
     */
    public SparseArray<ColorPaint> paintCache;

    public PaintCache(GameBean gameBean) {
        paintCache = new SparseArray<>();
    }

    public ColorPaint getPaint(int val) {
        ColorPaint paint = paintCache.get(val);
        // Ids outside 1 to 28 match no case, so null is returned and stored. Because a stored null
        // reads as a miss, later calls for that id repeat the lookup and still return null.
        if (null == paint) {
            switch (val) {
                case 1:
                    paint = new ColorPaint(255, 19, 171, 181);
                    break;
                case 2:
                    paint = new ColorPaint(255, 107, 165, 15);
                    // Cases 2 and 4 set alignMode to 1; the other paints keep the default alignMode from
                    // ColorPaint.
                    paint.alignMode = 1;
                    break;
                case 3:
                    // Cases 3 and 5 are set up identically but cached as two separate objects.
                    paint = new ColorPaint(255, 255, 255, 255, 60);
                    paint.setTextAlign(Paint.Align.CENTER);
                    break;
                case 4:
                    paint = new ColorPaint(255, 190, 27, 65);
                    paint.alignMode = 1;
                    break;
                case 5:
                    paint = new ColorPaint(255, 255, 255, 255, 60);
                    paint.setTextAlign(Paint.Align.CENTER);
                    break;
                case 6:
                    paint = new ColorPaint(155, 0, 0, 0);
                    break;
                case 7:
                    paint = new ColorPaint(255, 0, 0, 0);
                    break;
                case 8:
                    paint = new ColorPaint(255, 0, 0, 0, 40);
                    paint.setTextAlign(Paint.Align.RIGHT);
                    break;
                case 9:
                    paint = new ColorPaint(255, 0, 0, 0, 110);
                    paint.setTextAlign(Paint.Align.CENTER);
                    break;
                case 10:
                    paint = new ColorPaint(255, 0, 0, 0, 110);
                    paint.setTextAlign(Paint.Align.CENTER);
                    // setARGB replaces the colour given to the constructor, so this paint ends up
                    // opaque white and, with STROKE style, draws only a 15-pixel outline;
                    // otherwise it matches case 9. Cases 23 and 25 repeat this pattern against
                    // cases 22 and 24.
                    paint.setARGB(255, 255, 255, 255);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(15);
                    break;
                case 11:
                    paint = new ColorPaint(255, 0, 0, 0);
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19://alpha值随编号递减
                    // Worked values: id 12 gives 255, id 15 gives 255-3*30=165, and id 19 gives
                    // 255-7*30=45, so within this range the value never drops below zero.
                    paint = new ColorPaint(255-(val-12)*30, 0, 0, 0);
                    break;
                case 20:
                    paint = new ColorPaint(255, 255, 255, 255, 50);
                    paint.setTextAlign(Paint.Align.LEFT);
                    break;
                case 21:
                    paint = new ColorPaint(255, 255, 255, 255, 70);
                    paint.setTextAlign(Paint.Align.RIGHT);
                    break;
                case 22:
                    paint = new ColorPaint(255, 0, 0, 0, 100);
                    paint.setTextAlign(Paint.Align.CENTER);
                    break;
                case 23:
                    paint = new ColorPaint(255, 0, 0, 0, 100);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setARGB(255, 255, 255, 255);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(15);
                    break;
                case 24:
                    paint = new ColorPaint(255, 0, 0, 0, 80);
                    paint.setTextAlign(Paint.Align.CENTER);
                    break;
                case 25:
                    paint = new ColorPaint(255, 0, 0, 0, 80);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setARGB(255, 255, 255, 255);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(10);
                    break;
                case 26:
                    paint = new ColorPaint(255, 255, 255, 255);
                    break;
                case 27:
                    paint = new ColorPaint(255, 0, 210, 255, 80);
                    paint.setTextAlign(Paint.Align.LEFT);
                    break;
                case 28:
                    paint = new ColorPaint(255, 255, 255, 255, 80);
                    paint.setTextAlign(Paint.Align.LEFT);
                    // As in the outline cases above, the constructor colour is overridden, here to
                    // opaque black with a 10-pixel stroke.
                    paint.setARGB(255, 0, 0, 0);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(10);
                    break;
            }
            paintCache.put(val, paint);
        }
        return paint;
    }
}
