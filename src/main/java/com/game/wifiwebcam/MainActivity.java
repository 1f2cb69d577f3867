/*
 * Runs the app's scene loop on the main thread. onCreate sets the scale factors from the real
 * display size, shows the first scene and posts run, which every 30 ms ticks the current scene,
 * applies any scene switch asked for through the shared nextScene field, and redraws. One custom
 * view draws the scene and hands it touches converted to design units. Scenes ask for platform
 * actions by sending messages to handler; handleMessage turns them into intents, dialogs and
 * toasts, and dialog results go back to the scene through onKey.
 */
package com.game.wifiwebcam;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.game.core.GameBean;
import com.game.window.WebcamService;

import app.lobby.ColorPickerDialog;
import app.lobby.StringListAdapter;
import app.render.BaseScene;
import game.cache.ItemFactory;
import game.config.Labels;
import game.config.ScreenConfig;

/**
 * The full-screen activity: runs the scene loop, draws the current scene in the 1280x752 design
 * space, hands it touches and the back key, and carries out the scenes' messages.
 */
public class MainActivity extends Activity implements Handler.Callback, Runnable {
    public GameBean gameBean;
    public ItemFactory itemFactory;
    public BaseScene scene;
    public Handler handler;
    public View screen;
    public long lastTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameBean = (GameBean) getApplication();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        ScreenConfig.width = metrics.widthPixels;
        ScreenConfig.height = metrics.heightPixels;
        // Each axis gets its own factor from design units to pixels, so the design fills the
        // screen; on 1920x1080 baseScale is 1.5 and fontScale about 1.436.
        ScreenConfig.scaleX = ScreenConfig.baseScale = ScreenConfig.width / 1280f;
        ScreenConfig.scaleY = ScreenConfig.fontScale = ScreenConfig.height / 752f;
        new Labels(getResources());
        itemFactory = new ItemFactory(gameBean);
        handler = new Handler(Looper.getMainLooper(), this);
        // Publishing the handler in the shared application object lets code outside this activity
        // post messages to handleMessage.
        gameBean.actionHandler = handler;
        screen = new View(this) {
            @Override
            protected void onDraw(Canvas canvas) {
                scene.draw(canvas);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Dividing by the scale factors turns pixel touches into design units; a touch at
                // x 960 on a 1920-wide screen reaches the scene as 640.
                scene.onTouch(event.getX() / ScreenConfig.baseScale, event.getY() / ScreenConfig.fontScale,
                        event, event.getActionIndex());
                return true;
            }
        };
        setContentView(screen);
        // Scene 1 is shown only while splashShown is false; later starts of the activity go
        // straight to scene 2.
        showScene(gameBean.splashShown ? 2 : 1);
        requestPermissions(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        // lastTime is set just before the first post, so the first tick gets the real elapsed
        // time.
        lastTime = SystemClock.uptimeMillis();
        handler.post(this);
    }

    public void showScene(int key) {
        scene = itemFactory.getItem(key);
        scene.state = 0;
        scene.init();
    }

    /**
     * One step of the scene loop, about every 30 ms.
     */
    @Override
    public void run() {
        long now = SystemClock.uptimeMillis();
        scene.release();
        // tick gets the milliseconds since the previous step, so scene timing follows real time
        // even when a step runs late.
        scene.tick(now - lastTime);
        lastTime = now;
        int next = gameBean.nextScene;
        // Clearing the field right after reading it makes each request switch scenes only once.
        gameBean.nextScene = 0;
        if (next == -2) {
            // Returning without posting again ends the loop, so nothing ticks after finish.
            finish();
            return;
        }
        if (next != 0) {
            showScene(next);
        }
        screen.invalidate();
        // The delay counts from the end of this step, so one loop takes about 30 ms plus the
        // step's own work.
        handler.postDelayed(this, 30);
    }

    @Override
    public void onBackPressed() {
        scene.onEnter();
    }

    @Override
    protected void onDestroy() {
        // Removing the pending step stops the loop; without it the loop would keep ticking scenes
        // of a destroyed activity.
        handler.removeCallbacks(this);
        super.onDestroy();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
            case 2:
            case 3:
                // Messages 1 to 3 index the links array from 0, so message 2 opens the second
                // entry.
                String link = getResources().getStringArray(R.array.links)[msg.what - 1];
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                break;
            case 9:
                startService(new Intent(this, WebcamService.class));
                break;
            case 10:
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
                break;
            case 12:
                new ColorPickerDialog(this, color -> {
                    gameBean.playerColor = color;
                    // Calling onKey with the message number tells the scene the colour has
                    // changed; the name dialog below does the same with 13.
                    scene.onKey(12);
                }, gameBean.playerColor).show();
                break;
            case 13:
                EditText nameField = new EditText(this);
                nameField.setText(gameBean.playerName);
                new AlertDialog.Builder(this).setTitle(R.string.name_title).setView(nameField)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            gameBean.playerName = nameField.getText().toString();
                            scene.onKey(13);
                        }).show();
                break;
            case 14:
                String[] help = getResources().getStringArray(R.array.help);
                new AlertDialog.Builder(this).setTitle(R.string.help_title)
                        .setAdapter(new StringListAdapter(this, android.R.layout.simple_list_item_1, help), null).show();
                break;
            case 15:
                scene.onKey(15);
                break;
            case 16:
                Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                break;
        }
        // 5 to 8 go to the ad banner, which is not part of this build.
        return true;
    }
}
