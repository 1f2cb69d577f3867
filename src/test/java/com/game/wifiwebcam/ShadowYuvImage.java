package com.game.wifiwebcam;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Stands in, on the host, for the phone's NV21-to-JPEG encoder behind YuvImage.compressToJpeg,
 * which Robolectric lacks (its YuvImage writes no bytes). Registered for every Robolectric run in
 * robolectric.properties.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] data = image.getYuvData();
        int[] strides = image.getStrides();
        // The VU plane starts right after the Y plane. For a 4 x 2 image with stride 4 that is
        // byte 8.
        int chromaStart = strides[0] * image.getHeight();
        // Pixels only for the requested rectangle, in row order.
        int[] pixels = new int[rectangle.width() * rectangle.height()];
        int i = 0;
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                // the Y plane, then V/U pairs at quarter resolution
                int luma = data[y * strides[0] + x] & 0xFF;
                // Each 2 x 2 block shares one V, U pair. For x 3, y 1: chromaStart + 0 *
                // strides[1] + 2.
                int pair = chromaStart + y / 2 * strides[1] + x / 2 * 2;
                // Chroma is stored offset by 128.
                int v = (data[pair] & 0xFF) - 128;
                int u = (data[pair + 1] & 0xFF) - 128;
                // YUV-to-RGB with JPEG's full-range coefficients.
                pixels[i++] = Color.rgb(clamp(luma + 1.402f * v),
                        clamp(luma - 0.344f * u - 0.714f * v), clamp(luma + 1.772f * u));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    /**
     * Rounds, then keeps the value in 0..255. The red test pixel (Y 76, V 255, U 85) gives blue 76
     * - 76.2 = -0.2, which becomes 0.
     */
    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
