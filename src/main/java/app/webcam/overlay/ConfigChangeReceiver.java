package app.webcam.overlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.game.window.WebcamService;

/**
 * On a configuration change (rotation) re-reads the screen size and keeps the main window on it.
 */
public class ConfigChangeReceiver extends BroadcastReceiver {
    public WebcamService service;

    public ConfigChangeReceiver(WebcamService service) {
        this.service = service;
    }

    /**
     * Clamps x into [0, screenRight - screenWidth], and y the same way. For example, a 1080 px
     * display, a 300 px window and x 900 give x 780.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        service.updateScreenSize();
        OverlayLayout layout = service.windowParams;
        WindowManager.LayoutParams mainParams = layout.mainParams;
        // the main window has not been shown yet
        if (mainParams == null) {
            return;
        }
        // When the window is wider than the display the upper bound is negative, and the outer max
        // puts it at 0.
        mainParams.x = Math.max(0, Math.min(mainParams.x, layout.screenRight - layout.screenWidth));
        mainParams.y = Math.max(0, Math.min(mainParams.y, layout.screenBottom - layout.screenHeight));
        // The window manager rejects updates for a view that is not attached; a hidden window gets
        // the new params when it is next added.
        if (service.cameraPreview.isShown()) {
            service.windowManager.updateViewLayout(service.cameraPreview, mainParams);
        }
    }
}
