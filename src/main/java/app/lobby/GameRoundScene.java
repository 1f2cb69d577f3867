package app.lobby;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.game.core.GameBean;

import game.config.Labels;

import app.game.scene.BaseScene;

import app.game.widget.BackgroundView;
import app.game.widget.ControlButton;
import app.game.widget.CountdownView;
import app.game.widget.IconButton;
import app.game.widget.ProgressIndicator;

public class GameRoundScene extends BaseScene
{
	public BackgroundView background;
	public ControlButton startButton;
	public ControlButton cancelButton;
	public CountdownView countdown;
	public ProgressIndicator overlay;
	public ControlButton okButton;
	public ControlButton retryButton;
	public IconButton panel;
	
	public GameRoundScene(GameBean gb)
	{
		super(gb);
	}

	@Override
	public void onCreate()
	{
		background = new BackgroundView(gameBean);
		countdown = new CountdownView(gameBean);
		countdown.setImage(Labels.COUNTDOWN_IMAGE);
		overlay = new ProgressIndicator(gameBean);
		overlay.animate(3);
		background.animate(0);
		panel = new IconButton(gameBean);
		startButton = new ControlButton(gameBean);
		startButton.setImage(Labels.START_BUTTON_IMAGE);
		startButton.setFrame(Labels.START_BUTTON_FRAME);
		cancelButton = new ControlButton(gameBean);
		cancelButton.setImage(Labels.CANCEL_BUTTON_IMAGE);
		cancelButton.setFrame(Labels.CANCEL_BUTTON_FRAME);
		okButton = new ControlButton(gameBean);
		okButton.setImage(Labels.OK_BUTTON_IMAGE);
		okButton.setFrame(Labels.OK_BUTTON_FRAME);
		retryButton = new ControlButton(gameBean);
		retryButton.setImage(Labels.RETRY_BUTTON_IMAGE);
		retryButton.setFrame(Labels.RETRY_BUTTON_FRAME);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		background.draw(canvas);
		panel.render(canvas);
		startButton.render(canvas);
		cancelButton.render(canvas);
		okButton.render(canvas);
		retryButton.render(canvas);
		countdown.draw(canvas);
		overlay.draw(canvas);
	}

	@Override
	public void onTouch(float x, float y, MotionEvent event, int action)
	{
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
		    		overlay.animate(1);
					cancelButton.setPressed(true);
				}
			}
		}
		else if (state == 3)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (okButton.contains((int)x, (int)y)
				&& !okButton.pressed)
					okButton.setPressed(true);
				else if (retryButton.contains((int)x, (int)y)
				         && !retryButton.pressed)
				{
		    		overlay.animate(1);
					retryButton.setPressed(true);
				}
			}
		}
		else if (state == 4)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
	   			overlay.animate(1);
				state = 5;
			}
		}
	}
	
	@Override
	public void onMessage(int what)
	{
		if (what == 15)
		{
			gameBean.joyPad.handler.sendEmptyMessage(4);
			overlay.animate(1);
			state = 5;
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back is ignored once the scene is leaving. Otherwise it goes through the action handler,
		// whose message 15 ends the round in onMessage.
		if (state != 5)
			gameBean.actionHandler.sendEmptyMessage(15);
	}

	@Override
	public void onUpdate()
	{
		// When already joined, the start step is skipped and the round starts at once.
		if (state == 0)
		{
			if (gameBean.hasJoined())
				startRound();
			else
			{
				startButton.animate(8);
				panel.animate(6);
				state = 1;
			}
		}
		else if (state == 1)
		{
			if (startButton.pressed)
			{
				gameBean.actionHandler.sendEmptyMessage(10);
				startButton.setPressed(false);
			}
			
			if (gameBean.hasJoined())
			{
				startRound();
			}
		}
		else if (state == 2)
		{
			// readyState 0 is raised to 1 before the message is sent, so the request goes out only
			// once while the scene waits for state 2.
			if (gameBean.readyState == 0)
			{
				gameBean.readyState = 1;
				gameBean.actionHandler.sendEmptyMessage(9);
			}
			else if (gameBean.readyState == 2)
			{
				// The control view is shown only if it is hidden, so repeated passes do not
				// request it again.
				if (!gameBean.joyPad.view.isShown())
					gameBean.controlHandler.sendEmptyMessage(2);
				panel.animate(8);
				countdown.animate(0);
				cancelButton.animate(0);
				okButton.animate(10);
				retryButton.animate(11);
				state = 3;
			}
			
			if (cancelButton.pressed)
			{
				state = 5;
			}
		}
		else if (state == 3)
		{
			if (okButton.pressed)
			{
				gameBean.joyPad.handler.sendEmptyMessage(4);
				okButton.setPressed(false);
	    		overlay.animate(1);
				state = 5;
			}
			else if (gameBean.readyState == 0)
			{
	    		overlay.animate(1);
				state = 5;
			}
			// Retry restarts only after the overlay started by the retry press has finished.
			if (overlay.state == 2 && retryButton.pressed)
			{   
				gameBean.nextScene = -2;
				retryButton.setPressed(false);
			}
			
			// Once play state 2 is reached, the round has started. The pad is told, and any touch
			// in state 4 leaves the scene.
			if (gameBean.playState == 2)
			{
				gameBean.joyPad.handler.sendEmptyMessage(1);
				countdown.animate(4);
				state = 4;
			}
		}
		else if (state == 5)
		{
			if (overlay.state == 2)
			{
				gameBean.nextScene = 2;
			}
		}
	}

	@Override
	public void onTick(long interval)
	{
		countdown.advance();
		overlay.tick(interval);
	}

	/**
	 * Shared by both paths out of state 0 and state 1. A readyState of 1 left from earlier is
	 * reset to 0 so state 2 sends the ready request again.
	 */
	public final void startRound()
	{
		if (gameBean.readyState == 1) gameBean.readyState = 0;
				
		panel.animate(7);
		startButton.animate(0);
		cancelButton.animate(9);
		countdown.animate(1);

		state = 2;
	}
}
