/*
 * Drives MainActivity under Robolectric by sending touches and keys to its screen view, and checks
 * the lobby's colour, name and help buttons, the home page links and the back key. Each test
 * reaches home through startAtHome, which sets the activity field that tap and the assertions rely
 * on; openLobby calls it and then taps start. The lobby's discovery runs on threads of its own, so
 * waitFor alternates between advancing the paused main looper and sleeping in real time. tearDown
 * stops discovery whenever a test left its socket open.
 */
package com.game.wifiwebcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.game.core.GameBean;

import app.lobby.ColorPickerDialog;
import app.lobby.HomePanel;
import app.lobby.LanLobbyScene;
import app.net.SendTask;
import game.config.ScreenConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h752dp-land")
public class MainActivityTest {
    private GameBean gameBean;
    /**
     * Set only by startAtHome, so any test that uses tap or reads activity resources must call it
     * first.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        gameBean = (GameBean) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs after every test; a test that never opened the lobby leaves the socket null and skips
     * the stop.
     */
    @After
    public void tearDown() {
        // the lobby opened the discovery socket and its ControlHandler thread
        if (gameBean.discovery.socket != null && !gameBean.discovery.socket.isClosed()) {
            gameBean.discovery.stop();
        }
    }

    // Job: the lobby's colour and name buttons change the player's colour and name, shown in the
    // lobby and carried by the discovery answer the lobby's ControlHandler sends.
    @Test
    public void lobbyColourAndNameButtonsChangeThePlayer() throws Exception {
        LanLobbyScene lobby = openLobby();
        tap(400, 80); // colour button (colorButton)
        idle(100);
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // Calls the picker's listener directly with green instead of going through the dialog's
        // own views, so only the lobby's handling of the chosen colour is checked.
        picker.listener.onColorPicked(0xFF00FF00);
        assertEquals(0xFF00FF00, gameBean.playerColor);
        assertEquals(0xFF00FF00, lobby.colorPaint.getColor());

        tap(700, 100); // name button (nameButton)
        idle(100);
        // The dialog's view is cast to EditText below, so the name dialog must have a single text
        // field as its view.
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("Ann");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("Ann", gameBean.playerName);
        assertEquals("Ann", lobby.playerPanel.text);

        // the answer to a search from 127.0.0.1 reaches the lobby's own socket (port 19891)
        Message ask = Message.obtain(lobby.network.messenger.handler, 2, "127.0.0.1");
        ask.sendToTarget();
        // The lobby fills gameBean.players when its own socket receives the answer, which happens
        // on the discovery threads, so this needs a wait and not just an idle.
        waitFor(() -> gameBean.players.size() > 0);
        SendTask answer = gameBean.players.valueAt(0);
        assertEquals("Ann", answer.name);
        assertEquals(0xFF00FF00, answer.color);
    }

    // Job: the lobby's help button lists the help lines.
    @Test
    public void helpButtonListsTheHelpLines() throws Exception {
        openLobby();
        tap(1200, 85); // help button (helpButton)
        idle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ListAdapter adapter = dialog.getListView().getAdapter();
        String[] help = activity.getResources().getStringArray(R.array.help);
        String[] shown = new String[adapter.getCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = (String) adapter.getItem(i);
        }
        assertArrayEquals(help, shown);
    }

    // Job: the home links (app board, Facebook, YouTube images) open their pages.
    @Test
    public void homeLinksOpenTheirPages() {
        startAtHome();
        String[] links = activity.getResources().getStringArray(R.array.links);
        // The points are in the same order as R.array.links, so the i-th tap must open the i-th
        // link.
        int[][] points = {{1100, 500}, {200, 650}, {200, 500}}; // scoreBoard, facebookButton, youtubeButton
        for (int i = 0; i < 3; i++) {
            tap(points[i][0], points[i][1]);
            idle(60);
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(links[i], page.getDataString());
        }
    }

    // Job: back on home closes the app.
    @Test
    public void backOnHomeClosesTheApp() {
        startAtHome();
        assertFalse(activity.isFinishing());
        // Sends both the down and the up of the back key.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(100);
        assertTrue(activity.isFinishing());
    }

    private void startAtHome() {
        // Set before the activity is created, so the activity starts with the splash already
        // marked as shown.
        gameBean.splashShown = true;
        activity = Robolectric.setupActivity(MainActivity.class);
        idle(1000); // home's fade-out ends
        assertTrue(activity.scene instanceof HomePanel);
    }

    private LanLobbyScene openLobby() throws Exception {
        startAtHome();
        tap(600, 620); // start (startButton)
        // Two seconds of looper time for the change from home to the lobby scene; the wait below
        // then covers the discovery threads.
        idle(2000);
        LanLobbyScene lobby = (LanLobbyScene) activity.scene;
        waitFor(() -> lobby.network.messenger.handler != null && lobby.overlay.state == 0);
        // Checked again as an assertion because waitFor gives up silently after its last try.
        assertEquals(0, lobby.overlay.state);
        return lobby;
    }

    private void tap(int x, int y) {
        // Test points are multiplied by ScreenConfig.baseScale horizontally and by
        // ScreenConfig.fontScale vertically; with a baseScale of 2, for example, x 400 becomes 800
        // pixels.
        float px = x * ScreenConfig.baseScale;
        float py = y * ScreenConfig.fontScale;
        // A down at time 0 and an up at 10 ms on the same point, with no move between them, make a
        // tap.
        activity.screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, px, py, 0));
        activity.screen.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, px, py, 0));
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms looper time plus a 20 ms sleep, about five seconds of real
        // time; it returns without failing, so callers assert afterwards.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            idle(20);
            Thread.sleep(20);
        }
    }
}
