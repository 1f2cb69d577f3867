/*
 * Holds the sizes and the layout params shared by the overlay's three windows, and builds new
 * params for any of them through one factory method.
 */
package app.webcam.overlay;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.WindowManager;

/**
 * The overlay's sizes and the layout params of its three windows.
 */
public class OverlayLayout {
    public int screenWidth;  // main window
    public int screenHeight;
    public int screenRight;  // display
    public int screenBottom;
    public int initialY;
    public WindowManager.LayoutParams mainParams;
    public WindowManager.LayoutParams bubbleParams;
    public WindowManager.LayoutParams dialogParams;

    public WindowManager.LayoutParams createParams(int x, int y, int gravity, int width, int height, int flags) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Apps must use TYPE_APPLICATION_OVERLAY for windows over other apps from Android 8.0 on;
        // older versions still take TYPE_PHONE.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Translucent format lets these windows keep transparent pixels over whatever lies
        // beneath.
        params.format = PixelFormat.TRANSLUCENT;
        params.x = x;
        params.y = y;
        params.gravity = gravity;
        params.width = width;
        params.height = height;
        params.flags = flags;
        return params;
    }
}
