/*
 * Turns small int ids into Drawables built from app resources, decoding each image once and
 * keeping it in a SparseArray for every later request with the same id. getDrawable picks the
 * resource for an id and passes it to one of two loaders. Each loader decodes with the shared
 * RGB_565 options, scales by the ScreenConfig factors through a Matrix and wraps the result in a
 * BitmapDrawable. The scale factors are read when an id is first loaded, so changing ScreenConfig
 * later does not resize entries already cached.
 */
package game.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.game.wifiwebcam.R;

import game.config.ScreenConfig;

public class DrawableCache {

    /**
     * Shared by every decode in this class; RGB_565 stores two bytes per pixel and has no alpha
     * channel, so transparent areas of the source images are not kept.
     */
    public BitmapFactory.Options decodeOptions;
    public Context context;
    /**
     * Entries are added on first request and never removed here, so every caller asking for the
     * same id receives the same Drawable object.
     */
    public SparseArray<Drawable> drawableCache;
    /**
     * 图片加载器初始化，创建池化缓存
     */
    public DrawableCache(Context context) {
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        decodeOptions.inPurgeable = true;
        decodeOptions.inInputShareable = true;
        this.context = context;
        this.drawableCache = new SparseArray<>();
    }

    /**
     * 获取指定标识的drawable对象
     * 若缓存池中已存在则直接返回
     * 未存在则加入缓存池后返回
     *
     * @param id 编码对象
     */
    public Drawable getDrawable(int id) {
        // SparseArray.get returns null for an absent key, so null here means the id has not been
        // loaded yet.
        Drawable drawable = drawableCache.get(id);
        if (drawable == null) {
            switch (id) {
                // Only id -1 skips scaling and goes through ContextCompat.getDrawable, so it keeps whatever size
                // that call returns.
                case -1:
                    drawable = ContextCompat.getDrawable(context, R.drawable.ground);
                    break;
                case 1:
                    drawable = loadScaledDrawable(R.drawable.ground);
                    break;
                case 2:
                    drawable = loadScaledDrawable(R.raw.logo);
                    break;
                case 3:
                    drawable = loadScaledDrawable(R.raw.title);
                    break;
                case 4:
                    drawable = loadScaledDrawable(R.raw.resolution);
                    break;
                case 5:
                    drawable = loadScaledDrawable(R.raw.start);
                    break;
                case 6:
                    drawable = loadScaledDrawable(R.raw.fb);
                    break;
                case 7:
                    drawable = loadScaledDrawable(R.raw.youtube);
                    break;
                case 8:
                    drawable = loadScaledDrawable(R.raw.name);
                    break;
                case 9:
                    drawable = loadScaledDrawable(R.raw.create);
                    break;
                case 10:
                    drawable = loadScaledDrawable(R.raw.join);
                    break;
                case 11:
                    drawable = loadScaledDrawable(R.raw.question);
                    break;
                case 12:
                    drawable = loadScaledDrawable(R.raw.search);
                    break;
                case 13:
                    drawable = loadScaledDrawable(R.raw.book);
                    break;
                case 14:
                    drawable = loadScaledDrawable(R.raw.icon_book);
                    break;
                case 15:
                    drawable = loadScaledDrawable(R.raw.open);
                    break;
                case 16:
                    drawable = loadScaledDrawable(R.raw.close);
                    break;
                case 17:
                    drawable = loadScaledDrawable(R.raw.exit);
                    break;
                case 18:
                    drawable = loadScaledDrawable(R.raw.icon_back);
                    break;
                case 19:
                    drawable = loadScaledDrawable(R.raw.screenshot);
                    break;
                case 20:
                    drawable = loadScaledDrawable(R.raw.screenshot01);
                    break;
                case 21:
                    drawable = loadScaledDrawable(R.raw.move);
                    break;
                case 22:
                    drawable = loadScaledDrawable(R.raw.camera);
                    break;
                case 23:
                    drawable = loadScaledDrawable(R.raw.menu_mode);
                    break;
                case 24:
                    drawable = loadScaledDrawable(R.raw.menu_restore);
                    break;
                case 25:
                    drawable = loadScaledDrawable(R.raw.menu_rotate);
                    break;
                case 26:
                    drawable = loadScaledDrawable(R.raw.cm_bg);
                    break;
                case 27:
                    drawable = loadScaledDrawable(R.raw.cm_talkie);
                    break;
                case 28:
                    drawable = loadScaledDrawable(R.raw.cm_photo);
                    break;
                case 29:
                    drawable = loadScaledDrawable(R.raw.cm_keyboard);
                    break;
                case 30:
                    drawable = loadScaledDrawable(R.raw.cm_ipwebcam);
                    break;
                case 31:
                    drawable = loadScaledDrawable(R.raw.cm_mouse);
                    break;
                case 32:
                    drawable = loadScaledDrawable(R.raw.cm_bingo);
                    break;
                case 33:
                    drawable = loadScaledDrawable(R.raw.cm_chat);
                    break;
                case 34:
                    drawable = loadScaledDrawable(R.raw.cm_wifiwebcam);
                    break;
                case 35:
                    drawable = loadScaledDrawable(R.raw.cm_seven);
                    break;
                case 36:
                    drawable = loadScaledDrawable(R.raw.cm_red);
                    break;
                case 37:
                    drawable = loadScaledDrawable(R.raw.cm_ninety);
                    break;
                case 38:
                    drawable = loadScaledDrawable(R.raw.cm_bigtwo);
                    break;
                case 39:
                    drawable = loadScaledDrawable(R.raw.cm_deuces);
                    break;
                case 40:
                    drawable = loadScaledDrawable(R.raw.cm_avalon);
                    break;
                case 41:
                    drawable = loadScaledDrawable(R.raw.cm_mahjong);
                    break;
                case 42:
                    drawable = loadScaledDrawable(R.raw.cm_talkie2);
                    break;
                case 43:
                    drawable = loadScaledDrawable(R.raw.cm_black);
                    break;
                case 44:
                    drawable = loadScaledDrawable(R.raw.cm_screen);
                    break;
                case 45:
                    // Ids 45 and 46 use the uniform scale and keep their width-to-height ratio;
                    // the other scaled ids are stretched on each axis separately.
                    drawable = loadFitDrawable(R.raw.window_remove);
                    break;
                case 46:
                    drawable = loadFitDrawable(R.raw.window_touch);
                    break;
                // Any id not listed, such as 0, values below -1 or values above 46, loads the mark
                // mipmap and is cached under that id, so each distinct unknown id decodes its own
                // copy.
                default:
                    drawable = loadScaledDrawable(R.mipmap.mark);
                    break;
            }
            drawableCache.put(id, drawable);
        }
        return drawable;
    }

    /**
     * Scales width by scaleX and height by scaleY independently, so the aspect ratio follows the
     * screen: a 300x300 image with scaleX 2 and scaleY 1.5 becomes 600x450.
     */
    public final Drawable loadScaledDrawable(int res) {
        Matrix matrix = new Matrix();
        matrix.postScale(ScreenConfig.scaleX, ScreenConfig.scaleY);
        return createScaledDrawable(BitmapFactory.decodeResource(context.getResources(), res, decodeOptions), matrix);
    }

    public final Drawable loadFitDrawable(int res) {
        // Takes the smaller factor for both axes so the image fits the scaled area without
        // distortion: with scaleX 2 and scaleY 1.5 the ratio is 1.5, and a 300x300 image becomes
        // 450x450.
        float scaleRatio = ScreenConfig.scaleX > ScreenConfig.scaleY ? ScreenConfig.scaleY : ScreenConfig.scaleX;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleRatio, scaleRatio);
        return createScaledDrawable(BitmapFactory.decodeResource(context.getResources(), res, decodeOptions), matrix);
    }

    /**
     * Expects a non-null bitmap; BitmapFactory.decodeResource returns null when a resource cannot
     * be decoded, and getWidth would then throw.
     */
    public final Drawable createScaledDrawable(Bitmap old, Matrix matrix) {
        // The last argument turns on filtering, so scaled pixels are smoothed rather than picked
        // from the nearest source pixel.
        Bitmap fit = Bitmap.createBitmap(old, 0, 0, old.getWidth(), old.getHeight(), matrix, true);
        // Passing the Resources lets the BitmapDrawable take its density from the display.
        BitmapDrawable bmp = new BitmapDrawable(context.getResources(), fit);
        // createBitmap can hand back the source bitmap itself, as with an identity matrix at scale
        // 1, and recycling that bitmap would free the pixels the new drawable draws. The original
        // is therefore recycled only when a different bitmap came back.
        if (old.hashCode() != fit.hashCode()) {
            //recycle原始位图引用
            old.recycle();
        }
        return bmp;
    }
}
