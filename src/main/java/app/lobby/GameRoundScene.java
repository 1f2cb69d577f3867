/*
 * Runs one round screen as a small state machine kept in the inherited state field: touches only
 * mark buttons pressed, and release acts on those presses and on gameBean flags (readyState,
 * cameraState) to move through states 0 to 4 and into the leaving state 5. Every path into state 5
 * first calls overlay.setState(1), and release then waits for overlay.state 2 before setting
 * gameBean.nextScene. tick advances the countdown rotation and the overlay fade, and draw paints
 * the overlay last so it covers everything else.
 */
package app.lobby;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.game.core.GameBean;

import game.config.Labels;

import app.render.BaseScene;

import app.view.BackgroundView;
import app.view.ControlButton;
import app.view.CountdownView;
import app.view.IconButton;
import app.view.ProgressIndicator;

public class GameRoundScene extends BaseScene
{
	public BackgroundView background;
	public ControlButton startButton;
	public ControlButton cancelButton;
	public CountdownView countdown;
	public ProgressIndicator overlay;
	public ControlButton okButton;
	public ControlButton exitButton;
	public IconButton panel;
	
	public GameRoundScene(GameBean gb)
	{
		super(gb);
	}

	@Override
	public void init()
	{
		background = new BackgroundView(gameBean);
		countdown = new CountdownView(gameBean);
		countdown.setPosition(Labels.centerPos);
		overlay = new ProgressIndicator(gameBean);
		overlay.setState(3);
		background.setState(0);
		panel = new IconButton(gameBean);
		startButton = new ControlButton(gameBean);
		startButton.setPosition(Labels.rulePos);
		startButton.setBounds(Labels.ruleRect);
		cancelButton = new ControlButton(gameBean);
		cancelButton.setPosition(Labels.notePos);
		cancelButton.setBounds(Labels.noteRect);
		okButton = new ControlButton(gameBean);
		okButton.setPosition(Labels.soundPos);
		okButton.setBounds(Labels.soundRect);
		exitButton = new ControlButton(gameBean);
		exitButton.setPosition(Labels.playerPos);
		exitButton.setBounds(Labels.playerRect);
	}

	@Override
	public void draw(Canvas canvas)
	{
		background.drawArrow(canvas);
		panel.drawStatus(canvas);
		startButton.drawByState(canvas);
		cancelButton.drawByState(canvas);
		okButton.drawByState(canvas);
		exitButton.drawByState(canvas);
		countdown.drawOrbit(canvas);
		overlay.drawOverlay(canvas);
	}

	@Override
	public void onTouch(float x, float y, MotionEvent event, int action)
	{
		// Touches only record presses on ACTION_DOWN, and release turns each press into an action
		// on a later call; the !pressed check keeps a repeated down from pressing again.
		if (state == 1)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (startButton.contains((int)x, (int)y)
				    && !startButton.pressed)
				{
					startButton.setPressed(true);
				}
			}
		}
		else if (state == 2)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (cancelButton.contains((int)x, (int)y)
				    && !cancelButton.pressed)
				{
		    		// Cancel starts the leaving overlay at once, and release in state 2 moves to
		    		// state 5 when it sees the press.
		    		overlay.setState(1);
					cancelButton.setPressed(true);
				}
			}
		}
		else if (state == 3)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// Ok is tested first, so a touch inside both bounds presses only ok.
				if (okButton.contains((int)x, (int)y)
				&& !okButton.pressed)
					okButton.setPressed(true);
				else if (exitButton.contains((int)x, (int)y)
				         && !exitButton.pressed)
				{
		    		overlay.setState(1);
					exitButton.setPressed(true);
				}
			}
		}
		else if (state == 4)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
	   			// In state 4 any down touch leaves the scene, wherever it lands.
	   			overlay.setState(1);
				state = 5;
			}
		}
	}
	
	@Override
	public void onKey(int what)
	{
		if (what == 15)
		{
			// No camera service has run yet (back on the open button): nothing to tell it.
			if (gameBean.uiHandler != null)
				gameBean.uiHandler.sendEmptyMessage(4);
			// Back ends the round from any state the same way a leave button does, and state 5
			// then waits for the overlay.
			overlay.setState(1);
			state = 5;
		}
	}
	
	@Override
	public void onEnter()
	{
		// Back is ignored once the scene is leaving. Otherwise it goes through the action handler,
		// whose message 15 ends the round in onKey.
		if (state != 5)
			gameBean.actionHandler.sendEmptyMessage(15);
	}

	@Override
	public void release()
	{
		// When the app may already draw over other apps, the start step is skipped and the round
		// starts at once.
		if (state == 0)
		{
			if (gameBean.canDrawOverlays())
				startRound();
			else
			{
				// Without overlay permission, the start button and panel change state and the
				// scene waits in state 1.
				startButton.setState(8);
				panel.setState(6);
				state = 1;
			}
		}
		else if (state == 1)
		{
			if (startButton.pressed)
			{
				// A press sends message 10, but the permission is checked again on every call, so
				// the round starts as soon as canDrawOverlays turns true, pressed or not.
				gameBean.actionHandler.sendEmptyMessage(10);
				startButton.setPressed(false);
			}
			
			if (gameBean.canDrawOverlays())
			{
				startRound();
			}
		}
		else if (state == 2)
		{
			// readyState 0 is raised to 1 before message 9 goes out, so the message is sent once
			// until readyState is reset.
			if (gameBean.readyState == 0)
			{
				gameBean.readyState = 1;
				gameBean.actionHandler.sendEmptyMessage(9);
			}
			else if (gameBean.readyState == 2)
			{
				// When readyState reaches 2, the preview is shown if hidden (message 2) and the
				// panel and buttons switch to the ok and exit layout of state 3.
				if (!gameBean.service.cameraPreview.isShown())
					gameBean.uiHandler.sendEmptyMessage(2);
				panel.setState(8);
				countdown.setState(0);
				cancelButton.setState(0);
				okButton.setState(10);
				exitButton.setState(11);
				state = 3;
			}
			
			// This runs after the readyState checks, so a cancel press wins even if the same call
			// has just moved to state 3.
			if (cancelButton.pressed)
			{
				state = 5;
			}
		}
		else if (state == 3)
		{
			if (okButton.pressed)
			{
				// Ok sends the same message 4 that onKey sends on back before leaving.
				gameBean.uiHandler.sendEmptyMessage(4);
				okButton.setPressed(false);
	    		overlay.setState(1);
				state = 5;
			}
			else if (gameBean.readyState == 0)
			{
	    		overlay.setState(1);
				state = 5;
			}
			// Exit closes the app only after the overlay started by its press has finished.
			if (overlay.state == 2 && exitButton.pressed)
			{   
				gameBean.nextScene = -2;
				exitButton.setPressed(false);
			}
			
			// Once cameraState is 2 (the camera could not be opened), the service is stopped and
			// the camera error shown; any touch in state 4 leaves the scene.
			if (gameBean.cameraState == 2)
			{
				gameBean.uiHandler.sendEmptyMessage(1);
				countdown.setState(4);
				state = 4;
			}
		}
		else if (state == 5)
		{
			// Until the overlay reports 2, each call in state 5 does nothing.
			if (overlay.state == 2)
			{
				gameBean.nextScene = 2;
			}
		}
	}

	@Override
	public void tick(long interval)
	{
		// Both run whatever the state, so the overlay keeps moving while release only waits.
		countdown.rotate();
		overlay.updateFade(interval);
	}

	/**
	 * Shared by states 0 and 1: clears a pending readyState 1, puts the panel, buttons and
	 * countdown into their round states and enters state 2, where release polls readyState.
	 */
	public final void startRound()
	{
		if (gameBean.readyState == 1) gameBean.readyState = 0;
				
		panel.setState(7);
		startButton.setState(0);
		cancelButton.setState(9);
		countdown.setState(1);

		state = 2;
	}
}
