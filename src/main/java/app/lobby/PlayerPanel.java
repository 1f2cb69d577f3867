/*
 * Fades an image in, holds it, then fades it out, then sets gameBean.splashShown and moves to
 * scene 2. release steps the scene's states and tick moves the layer's alpha level.
 */
package app.lobby;

import android.graphics.Canvas;

import com.game.core.GameBean;

import app.render.BaseScene;
import app.view.LevelView;

public class PlayerPanel extends BaseScene {

	public LevelView fadeLayer;

	public int frameCount;

	public PlayerPanel(GameBean app) {
		super(app);
	}

	@Override
	public void draw(Canvas canvas) {
		LevelView lv;
		switch ((lv = fadeLayer).state) {
		case 1:
		case 2:
		case 3:
			lv.drawImageAlpha(canvas, 2, lv.offsetX, lv.offsetY, lv.level);
			break;
		default:
			break;
		}
	}

	@Override
	public void init() {
		fadeLayer = new LevelView(gameBean);
	}

	@Override
	public void release() {
		LevelView lv;
		switch (state) {
		case 0:
			fadeLayer.setState(2);
			state = 1;
			break;
		case 1:
			// Layer state 1 is set by tick once the fade-in clamps at 255.
			if ((lv = fadeLayer).state == 1) {
				lv.setState(1);
				state = 2;
			}
			break;
		case 2:
			frameCount++;
			// Holds the image for five release calls.
			if (frameCount == 5) {
				fadeLayer.setState(3);
				state = 3;
			}
			break;
		case 3:
			if (fadeLayer.state == 4) {
				gameBean.splashShown = true;
				gameBean.nextScene = 2;
			}
			break;
		}
	}

	@Override
	public void tick(long time) {
		LevelView lv;
		switch ((lv = fadeLayer).state) {
		case 2:
			// Each tick moves the level by time / 8: a time of 40 adds 5, and anything under 8
			// adds nothing. Clamping ends the fade and sets the layer state that release waits
			// for.
			lv.level += (int) (time / 8);
			if (lv.level > 0xFF) {
				lv.level = 0xFF;
				lv.state = 1;
			}
			break;
		case 3:
			lv.level -= (int) (time / 8);
			if (lv.level < 0) {
				lv.level = 0;
				lv.state = 4;
			}
			break;
		}
	}
}
