/*
 * Shows a LAN lobby: it opens a multicast discovery socket, runs UdpDiscovery and its
 * ControlHandler on their own threads, and lists peers in a scrollable PlayerListView that draw
 * paints by hand. The discovery's listener is set to this scene, and its packets reach
 * onPeerPacket, which records each host in gameBean.players and in the visible list. Touches mark
 * buttons pressed or pick a list row. release, working through state 0 (setup), 1 (interactive), 2
 * (back) and 3 (joining a picked host), turns presses into action-handler messages and, once the
 * overlay reports state 2, sets gameBean.nextScene.
 */
package app.lobby;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.game.core.GameBean;

import game.config.Labels;

import app.net.ControlHandler;
import app.net.Packet;
import app.net.SendTask;
import app.net.UdpDiscovery;

import app.render.BaseScene;
import app.render.ColorPaint;

import app.view.ActionButton;
import app.view.BackgroundView;
import app.view.ControlButton;
import app.view.IconButton;
import app.view.PlayerListView;
import app.view.ProgressIndicator;

import java.io.IOException;
import java.net.MulticastSocket;
import java.net.SocketException;

public class LanLobbyScene extends BaseScene
{
	public BackgroundView background;
	public ControlButton nameButton;
	public ControlButton searchButton;
	public ProgressIndicator overlay;
	public IconButton playerPanel;
	public ControlButton colorButton;
	public ControlButton joinButton;
	public ControlButton helpButton;
	public ActionButton hintLabel;
	public ActionButton statusLabel;
	public ControlButton historyButton;
	public PlayerListView playerList;
	public UdpDiscovery network;
	public ColorPaint colorPaint;
	public boolean showingHistory;

	public LanLobbyScene(GameBean gb)
	{
		super(gb);
	}

	@Override
	public void onKey(int what)
	{
		// These match the 12 and 13 that release sends for the color and name buttons, and copy
		// the current gameBean color and name onto the screen.
		if (what == 12)
			colorPaint.setColor(gameBean.playerColor);
		else if (what == 13)
			playerPanel.text = gameBean.playerName;
	}

	@Override
	public void draw(Canvas canvas)
	{
		background.drawArrow(canvas);
		colorButton.drawByState(canvas);
		nameButton.drawByState(canvas);
		playerPanel.drawStatus(canvas);
		joinButton.drawByState(canvas);
		helpButton.drawByState(canvas);
		statusLabel.drawIcon(canvas);

		PlayerListView list = playerList;
		// The list is drawn only in state 1: a border 5 px larger on each side, then a clip to the
		// list bounds, then the fill and the rows; the restore after the loop ends that clip so
		// later buttons draw outside it.
		if (list.state == 1)
		{
			list.drawRect(canvas, list.centerX, list.centerY,
				list.halfWidth + 5, list.halfHeight + 5, list.borderPaint);
			list.clipRect(canvas, list.offsetX, list.offsetY, list.width, list.height);
			list.drawRect(canvas, list.centerX, list.centerY,
				list.halfWidth, list.halfHeight, list.fillPaint);
			for (int index = 0; index < list.items.size(); index++)
			{
				SendTask item = list.items.valueAt(index);
				String name = item.name;
				// the row paint is created on first draw from the player's color
				if (item.paint == null)
				{
					item.paint = new ColorPaint(item.color);
					item.paint.alignMode = 1;
				}
				ColorPaint paint = item.paint;
				int rowX = list.centerX;
				// Row centers are rowHeight apart from offsetY, moved up by the current scroll;
				// with rowHeight 100, offsetY 200 and scroll 0, row 1 is centered at y 350.
				int rowY = list.rowHeight / 2 + (list.rowHeight * index + list.offsetY) - list.currentScroll();
				// The picked row is drawn half transparent.
				paint.setAlpha(list.selectedIndex == index ? 125 : 255);
				list.drawRect(canvas, rowX, rowY, list.halfWidth, list.rowHeight / 2, paint);
				// The outline paint goes first, so each name gets a white stroke 15 wide behind
				// the text painted on top.
				list.drawText(canvas, name, rowX, rowY, list.textOutlinePaint);
				list.drawText(canvas, name, rowX, rowY, list.textPaint);
				// The divider is a 1 px high rect at the row's bottom edge.
				list.drawRect(canvas, rowX, list.rowHeight / 2 + rowY, list.halfWidth, 1.0F, list.dividerPaint);
			}
			canvas.restore();
		}

		searchButton.drawByState(canvas);
		historyButton.drawByState(canvas);
		hintLabel.drawIcon(canvas);
		overlay.drawOverlay(canvas);
	}

	@Override
	public void init()
	{
		playerPanel = new IconButton(gameBean);
		playerPanel.text = gameBean.playerName;
		playerPanel.setPosition(Labels.buttonPos);
		playerPanel.setState(2);
		
		colorButton = new ControlButton(gameBean);
		colorPaint = new ColorPaint(gameBean.playerColor); // kept so onKey can recolor the button
		colorButton.fadePaint = colorPaint;
		colorButton.setPosition(Labels.labelPos);
		colorButton.setBounds(Labels.toolRect);
		colorButton.setState(3);

		nameButton = new ControlButton(gameBean);
		nameButton.setPosition(Labels.barPos);

		nameButton.setBounds(Labels.toolbarRect);
		nameButton.setState(2);
		
		joinButton = new ControlButton(gameBean);
		joinButton.setPosition(Labels.pausePos);
		joinButton.setBounds(Labels.statusRect);
		joinButton.setState(4);
		
		helpButton = new ControlButton(gameBean);
		helpButton.setPosition(Labels.scorePos);
		helpButton.setBounds(Labels.iconSmallRect);
		helpButton.setState(5);
		
		searchButton = new ControlButton(gameBean);
		searchButton.setPosition(Labels.cardPos);
		searchButton.setBounds(Labels.cardRect);
		searchButton.setState(6);
		
		historyButton = new ControlButton(gameBean);
		historyButton.setPosition(Labels.handPos);
		historyButton.setBounds(Labels.handRect);
		historyButton.setState(7);
		
		hintLabel = new ActionButton(gameBean);
		hintLabel.setPosition(Labels.deckPos);
		
		statusLabel = new ActionButton(gameBean);
		statusLabel.setPosition(Labels.tipPos);
		statusLabel.setState(4);
		
		background = new BackgroundView(gameBean);
	
		overlay = new ProgressIndicator(gameBean);
		overlay.setState(3);

		// boardRect gives x, y, width and height; the half sizes and center computed here feed the
		// drawRect calls in draw.
		int[] bounds = Labels.boardRect;
		playerList = new PlayerListView(gameBean);
		playerList.offsetX = bounds[0];
		playerList.offsetY = bounds[1];
		playerList.width = bounds[2];
		playerList.height = bounds[3];
		playerList.rowHeight = 100;
		playerList.halfWidth = playerList.width / 2;
		playerList.halfHeight = playerList.height / 2;
		playerList.centerX = playerList.offsetX + playerList.halfWidth;
		playerList.centerY = playerList.offsetY + playerList.halfHeight;
		playerList.fillPaint = new ColorPaint(255, 255, 255, 255);
		playerList.fillPaint.alignMode = 1;
		playerList.borderPaint = new ColorPaint(255, 0, 0, 0, 0);
		playerList.borderPaint.alignMode = 1;
		playerList.dividerPaint = new ColorPaint(255, 0, 0, 0, 0);
		playerList.dividerPaint.alignMode = 1;
		// Starts empty; a search swaps in a new array and the history swaps in gameBean.players.
		playerList.items = new SparseArray<SendTask>();
		playerList.setBounds(new int[] { 0, 0, playerList.width, playerList.height });
		playerList.textPaint = new ColorPaint(255, 0, 0, 0, 70);
		playerList.textPaint.setTextAlign(Paint.Align.CENTER);
		playerList.textOutlinePaint = new ColorPaint(255, 0, 0, 0, 70);
		playerList.textOutlinePaint.setTextAlign(Paint.Align.CENTER);
		playerList.textOutlinePaint.setARGB(255, 255, 255, 255);
		playerList.textOutlinePaint.setStyle(Paint.Style.STROKE);
		playerList.textOutlinePaint.setStrokeWidth(15);
		playerList.setState(1);

		network = gameBean.discovery;
	}

	@Override
	public void onTouch(float x, float y, MotionEvent event, int action)
	{
		int touchX = (int)x;
		int touchY = (int)y;

		// Only state 1 takes touches; the other states are setting up or leaving.
		if (state != 1)
			return;

		boolean handled = false;
		
		// Buttons take presses only while overlay.state is 0, so after join or back has set it to
		// 1 they are ignored.
		if (event.getAction() == MotionEvent.ACTION_DOWN && overlay.state == 0)
		{
			if (nameButton.contains(touchX, touchY))
				nameButton.setPressed(true);
			else if (colorButton.contains(touchX, touchY))
				colorButton.setPressed(true);
			else if (joinButton.contains(touchX, touchY))
			{
				// Join starts the overlay and sends message 5 at press time; release finishes the
				// join when the overlay reaches 2.
				overlay.setState(1);
				gameBean.actionHandler.sendEmptyMessage(5);
				joinButton.setPressed(true);
			}
			else if (helpButton.contains(touchX, touchY))
				helpButton.setPressed(true);
			else if (searchButton.contains(touchX, touchY))
			{
				searchButton.setPressed(true);
				// Only search and history presses skip the list handling below; any other down,
				// even on a button, still goes on to the list hit test.
				handled = true;
			}
			else if (!showingHistory && historyButton.contains(touchX, touchY))
			{
				historyButton.setPressed(true);
				handled = true;
			}
		}
		
		if (handled)
			return;

		// player list: a press picks a row, scrolling drops the pick, release joins the picked host
		PlayerListView list = playerList;
		int listAction = event.getAction();
		SendTask info = null;
		if (listAction == MotionEvent.ACTION_DOWN)
		{
			if (list.contains(touchX, touchY))
			{
				list.touchStartY = touchY;
				list.touchLastY = touchY;
				// offset is the touch's y within the whole list content, and the first row whose
				// bottom lies below it is picked: with offsetY 200, scrollOffset 50 and touch y
				// 380, offset is 230, so row 2 is picked; a touch past the last row leaves -1.
				int offset = touchY - list.offsetY + list.scrollOffset;
				list.selectedIndex = -1;
				for (int index = 0; index < list.items.size(); index++)
				{
					if (offset < list.rowHeight * (index + 1))
					{
						list.selectedIndex = index;
						break;
					}
				}
			}
		}
		else if (listAction == MotionEvent.ACTION_MOVE)
		{
			// touchStartY stays 0 unless the down hit the list, so moves that began elsewhere are
			// ignored.
			if (list.touchStartY > 0)
			{
				// A move drops the pick once the list is scrolled or the last recorded y is more
				// than half a row (50 px) from the start.
				if (list.currentScroll() != 0
				    || Math.abs(list.touchStartY - list.touchLastY) > list.rowHeight / 2)
				{
					list.selectedIndex = -1;
				}
				list.touchLastY = touchY;
			}
		}
		else if (listAction == MotionEvent.ACTION_UP)
		{
			if (list.touchStartY > 0)
			{
				list.touchLastY = touchY;
				// The scroll reached by this drag is kept in scrollOffset before the drag fields
				// are cleared.
				list.scrollOffset = list.currentScroll();
				list.touchStartY = 0;
				list.touchLastY = 0;
			}
			// The pick is a position in the SparseArray (valueAt), not a key.
			int selected = list.selectedIndex;
			if (selected != -1)
				info = list.items.valueAt(selected);
		}

		if (info != null)
		{
			// The picked host goes to gameBean.hostAddress, and the scene leaves through state 3.
			overlay.setState(1);
			gameBean.hostAddress = info.host;
			state = 3;
		}
	}

	@Override
	public void onEnter()
	{
		// Back is taken only while no overlay has started; state 2 then returns home when it
		// finishes.
		if (overlay.state == 0)
		{
			overlay.setState(1);
			state = 2;
		}
	}

	@Override
	public void release()
	{
		// State 0 runs once. It opens the discovery socket, starts the network and messenger
		// threads, then moves to the interactive state 1. If the socket can't be set up, it says so
		// (message 16) and goes back home.
		if (state == 0)
		{
			network.listener = this;
			network.mode = 0;
			boolean ready = false;
			try
			{
				// The socket binds the fixed port 19891 with address reuse and broadcast on; any
				// exception leaves ready false.
				network.socket = new MulticastSocket(19891);
				network.socket.setReuseAddress(true);
				network.socket.setBroadcast(true);
				network.initBroadcast();
				ready = true;
			}
			catch (SocketException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			if (!ready)
			{
				// A socket made before the failure is closed before leaving.
				if (network.socket != null)
					network.socket.close();
				gameBean.actionHandler.sendEmptyMessage(16);
				gameBean.nextScene = 2;
				return;
			}
			(new Thread(network)).start();
			// The messenger is created after the network thread starts and gets its own thread;
			// search and join later post to its handler.
			network.messenger = new ControlHandler(network.bean, network);
			(new Thread(network.messenger)).start();
			state = 1;
		}
		else if (state == 1)
		{
			// At most one button press is handled per call, in this order; the join check below
			// runs on its own.
			if (nameButton.pressed)
			{
				gameBean.actionHandler.sendEmptyMessage(13);
				nameButton.setPressed(false);
			}
			else if (colorButton.pressed)
			{
				gameBean.actionHandler.sendEmptyMessage(12);
				colorButton.setPressed(false);
			}
			else if (helpButton.pressed)
			{
				gameBean.actionHandler.sendEmptyMessage(14);
				helpButton.setPressed(false);
			}
			else if (searchButton.pressed)
			{
				if (showingHistory)
				{
					historyButton.setState(7);
					hintLabel.setState(0);
					showingHistory = false;
				}
				// Searching swaps in a fresh array, so the list drops any link to gameBean.players
				// that the history set up.
				playerList.items = new SparseArray<SendTask>();
				playerList.maxScroll = 0;
				// The search posts message 1 to the messenger's handler; onPeerPacket fills the
				// new array per host afterward.
				network.messenger.handler.sendEmptyMessage(1);
				searchButton.setPressed(false);
			}
			else if (historyButton.pressed)
			{
				// The list then holds gameBean.players itself, not a copy, so changes made to it
				// in onPeerPacket show at once.
				playerList.items = gameBean.players;
				playerList.refresh();
				showingHistory = true;
				historyButton.setState(0);
				hintLabel.setState(5);
				historyButton.setPressed(false);
			}

			// Join completes only after the overlay reports 2: mode 1 and message 3 go to the
			// network before switching to scene 4, and unlike states 2 and 3 the network is not
			// stopped here.
			if (overlay.state == 2 && joinButton.pressed)
			{
				network.mode = 1;
				network.messenger.handler.sendEmptyMessage(3);

				gameBean.nextScene = 4;

				joinButton.setPressed(false);
			}
		}
		else if (state == 2)
		{
			if (overlay.state == 2)
			{
				network.stop();
				
				gameBean.nextScene = 2;
			}
		}
		else if (state == 3)
		{
			// Joining a picked host stops discovery, moves to scene 5 and sends message 5, the
			// same message the join button sends on press.
			if (overlay.state == 2)
			{
				network.stop();
				gameBean.nextScene = 5;
				gameBean.actionHandler.sendEmptyMessage(5);
			}
		}
	}

	@Override
	public void tick(long interval)
	{
		overlay.updateFade(interval);
	}
	
	public void onPeerPacket(Packet packet, String from)
	{
		int type = packet.type;
		// Types 5 and 6 add or update a host and type 7 removes one; any other type is ignored.
		if ((type == 5) || (type == 6))
		{
			SendTask info = new SendTask();
			info.host = from;
			info.name = packet.name;
			info.color = packet.tail;
			
			GameBean bean = gameBean;
			String host = info.host;
			// An older entry for the same host is dropped first, so a repeat packet replaces that
			// host's entry.
			for (int index = 0; index < bean.players.size(); index++)
			{
				if (host.equals(bean.players.valueAt(index).host))
				{
					bean.players.removeAt(index);
					break;
				}
			}
			// the new entry takes the first free key counting down from 0
			SparseArray<SendTask> players = bean.players;
			int key;
			for (key = 0; key <= 0 && players.get(key) != null; key--) {}
			// With keys 0 and -1 taken, the loop stops at -2.
			info.id = key;
			bean.players.put(key, info);

			// With the history shown, the list is gameBean.players, so it is refreshed from there
			// and the per-host rows below are skipped.
			if (showingHistory)
			{
				playerList.items = gameBean.players;
				playerList.refresh();
				return;
			}

			// An existing row for the host is updated in place; a new host takes the lowest free
			// key from 0 upward, so with keys 0 and 1 taken it gets 2.
			int n = playerList.indexOfHost(from);
			SendTask entry = playerList.items.get(n);
			if (entry == null) entry = new SendTask();
			entry.color = packet.tail;
			entry.name = packet.name;
			entry.host = from;
			if (n == -1)
			{
				int free = 0;
				while ((free >= 0) && (playerList.items.get(free) != null)) free += 1;
				n = free;
			}
			playerList.items.put(n, entry);
			playerList.refresh();
			return;
		}

		// A type 7 packet removes the sender's row, but not while the history shows, since then the list
		// is the shared players array.
		if ((type == 7) && !showingHistory)
		{
			int n = playerList.indexOfHost(from);
			if (n != -1) playerList.items.remove(n);
			// The list is refreshed even when the host had no row.
			playerList.refresh();
		}
	}
}
