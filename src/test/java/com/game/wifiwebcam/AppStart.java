package com.game.wifiwebcam;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.game.window.WebcamService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric, the host here (not a test of its own):
 * mvn -q test -Dtest=AppStart [-Dseconds=8]. It launches MainActivity, creates WebcamService when
 * the app starts it, runs the loop, says which scene is showing and writes the screen to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h752dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Application app = RuntimeEnvironment.getApplication();
        // Read from -Dseconds; 8 when it is not set.
        int seconds = Integer.getInteger("seconds", 8);
        // Steps of 30 ms, ending early once the activity finishes.
        for (int ms = 0; ms < seconds * 1000 && !activity.isFinishing(); ms += 30) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            // Robolectric only records a started service. The loop creates WebcamService itself
            // from the recorded intent, so the service sees the same extras.
            Intent started = Shadows.shadowOf(app).getNextStartedService();
            if (started != null && WebcamService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(WebcamService.class, started).create().startCommand(0, 1);
            }
        }
        System.out.println("Scene showing: " + activity.scene.getClass().getSimpleName()
                + (activity.isFinishing() ? " (the app closed)" : ""));
        View screen = activity.screen;
        // The screen view is drawn into a bitmap of its own size; native graphics mode gives real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
