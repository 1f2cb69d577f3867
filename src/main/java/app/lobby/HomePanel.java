/*
 * Runs a menu scene. init builds its layers, buttons, version label, icon strip and fader; draw
 * paints them back to front; tick advances the fade and scrolls the strip. release runs a
 * two-state flow: the first call sends setup messages and chooses a scene or another message, and
 * later calls wait for a fade begun by the start button. A touch sends a numbered message to
 * gameBean.actionHandler for the button hit.
 */
package app.lobby;

import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.game.core.GameBean;

import app.render.BaseScene;
import app.util.StringHelper;
import app.view.ActionButton;
import app.view.BackgroundView;
import app.view.ControlButton;
import app.view.CounterView;
import app.view.IconButton;
import app.view.ProgressIndicator;
import game.config.Labels;

public class HomePanel extends BaseScene {

	public BackgroundView backgroundLayer;
	public BackgroundView cloudLayer;
	public CounterView scoreBoard;
	public ActionButton facebookButton;
	public ActionButton youtubeButton;

	public ControlButton startButton;
	public IconButton versionLabel;

	public ActionButton shareButton;
	public ProgressIndicator fader;

	public HomePanel(GameBean app) {
		super(app);
	}

	@Override
	public void draw(Canvas canvas) {
		backgroundLayer.drawArrow(canvas);
		cloudLayer.drawArrow(canvas);
		shareButton.drawIcon(canvas);
		startButton.drawByState(canvas);
		CounterView bv = scoreBoard;
		bv.drawImage(canvas, 26, bv.offsetX, bv.offsetY);
		// The icons are drawn between this clipRect call and canvas.restore, so only the area
		// given by Labels.previewRect shows them.
		bv.clipRect(canvas, bv.offsetX + Labels.previewRect[0], bv.offsetY + Labels.previewRect[1], Labels.previewRect[2], Labels.previewRect[3]);
		for (int i = 0; i < Labels.cameraModeIds.length; i++) {
			int itemId = Labels.cameraModeIds[i];
			// Icon i sits i * iconRect[2] right of the first, and the whole row is shifted left by
			// slotX, so raising slotX scrolls the strip.
			bv.drawImage(canvas, itemId, bv.offsetX + Labels.iconRect[0] + i * Labels.iconRect[2] - bv.slotX, bv.offsetY + Labels.iconRect[1]);
		}
		canvas.restore();
		facebookButton.drawIcon(canvas);
		youtubeButton.drawIcon(canvas);
		versionLabel.drawStatus(canvas);
		fader.drawOverlay(canvas);
	}

	@Override
	public void init() {
		backgroundLayer = new BackgroundView(gameBean);
		backgroundLayer.setState(0);
		versionLabel = new IconButton(gameBean);

		StringBuilder builder = StringHelper.newStringBuilder("v");
		String versionName;
		try {
			versionName = gameBean.getPackageManager().getPackageInfo(gameBean.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the lookup fails, the label reads "vnull".
			versionName = "null";
		}
		versionLabel.text = builder.append(versionName).toString();

		versionLabel.setPosition(Labels.screenSize);
		versionLabel.setState(1);
		cloudLayer = new BackgroundView(gameBean);
		cloudLayer.setPosition(Labels.menuButtonPos);
		cloudLayer.setState(1);
		scoreBoard = new CounterView(gameBean);
		scoreBoard.setPosition(Labels.bannerSize);
		scoreBoard.setBounds(Labels.logoRect);
		scoreBoard.setState(1);
		// This scroll limit brings the last icon to the first icon's place: with 4 icons 50 wide
		// it is 150.
		scoreBoard.slotY = (Labels.cameraModeIds.length - 1) * Labels.iconRect[2];
		facebookButton = new ActionButton(gameBean);
		facebookButton.setPosition(Labels.hintPos);
		facebookButton.setBounds(Labels.infoRect);
		facebookButton.setState(1);
		youtubeButton = new ActionButton(gameBean);
		youtubeButton.setPosition(Labels.controlPos);
		youtubeButton.setBounds(Labels.optionRect);
		youtubeButton.setState(2);
		startButton = new ControlButton(gameBean);
		startButton.setPosition(Labels.dialogSize);
		startButton.setBounds(Labels.headerRect);
		startButton.setState(1);
		shareButton = new ActionButton(gameBean);
		shareButton.setPosition(Labels.backgroundSize);
		shareButton.setState(3);
		fader = new ProgressIndicator(gameBean);
		fader.setState(3);
	}

	@Override
	public void onEnter() {
		gameBean.nextScene = -2;
	}

	@Override
	public void onKey(int keyCode) {
	}

	@Override
	public void onTouch(float x, float y, MotionEvent event, int pointerIndex) {
		int ix = (int) x;
		int iy = (int) y;
		if (state != 1) {
			return;
		}
		int action = event.getAction();
		if (action != MotionEvent.ACTION_DOWN) {
			return;
		}
		// The start press moves the fader off state 0, so later presses are ignored while it stays
		// there.
		if (fader.state != 0) {
			return;
		}
		// Only the first button in this order that contains the point reacts.
		if (startButton.contains(ix, iy)) {
			gameBean.actionHandler.sendEmptyMessage(7);
			fader.setState(1);
			startButton.setPressed(true);
		}
		else if (scoreBoard.contains(ix, iy)) {
			gameBean.actionHandler.sendEmptyMessage(1);
		}
		else if (facebookButton.contains(ix, iy)) {
			gameBean.actionHandler.sendEmptyMessage(2);
		}
		else if (youtubeButton.contains(ix, iy)) {
			gameBean.actionHandler.sendEmptyMessage(3);
		}
	}

	@Override
	public void release() {
		// Case 0 runs on the first call only, since it moves state to 1. A readyState of 2 sets
		// the next scene to 4; otherwise message 6 is sent.
		switch (state) {
		case 0:
			gameBean.actionHandler.sendEmptyMessage(8);
			gameBean.actionHandler.sendEmptyMessage(5);
			if (gameBean.readyState == 2) {
				gameBean.nextScene = 4;
			}
			else {
				gameBean.actionHandler.sendEmptyMessage(6);
			}
			state = 1;
			break;
		case 1:
			// Runs when the fade reaches 2. If the start button started it, gameBean.nextScene is set; the fader is
			// then parked at 3.
			if (fader.state == 2) {
				if (startButton.pressed) {
					gameBean.nextScene = 3;
					startButton.setPressed(false);
				}
				fader.setState(3);
			}
		}
	}

	@Override
	public void tick(long time) {
		fader.updateFade(time);
		// scrolls the digit strip back and forth, pausing at each end
		CounterView bv = scoreBoard;
		switch (bv.state) {
		default:
			break;
		case 1:
			// Each pause lasts iconRect[3] ticks counted in step. The scroll moves slotX one unit
			// per tick, so its speed follows the tick rate, not the time passed.
			if (bv.step < Labels.iconRect[3]) {
				++bv.step;
			}
			else {
				bv.state = 2;
			}
			break;
		case 2:
			// slotX is clamped at slotY, and step is cleared for the pause at the far end.
			if (++bv.slotX > bv.slotY) {
				bv.slotX = bv.slotY;
				bv.step = 0;
				bv.state = 3;
			}
			break;
		case 3:
			if (bv.step < Labels.iconRect[3]) {
				++bv.step;
			}
			else {
				bv.state = 4;
			}
			break;
		case 4:
			// Back at 0, step is cleared and the cycle restarts with the first pause.
			if (--bv.slotX < 0) {
				bv.slotX = 0;
				bv.step = 0;
				bv.state = 1;
			}
			break;
		}
	}
}
