/*
 * Hosts a socket server, shows camera frames received over the network, and lets the user pan,
 * pinch-zoom, rotate and save them as watermarked PNG files. One numeric state drives the screen:
 * 0 starts the servers, 1 waits, 2 shows frames, 5 shows the control bar, 4 counts calls before
 * exiting, and 3 shuts down. release advances this state machine, while onTouch, onPacket, onKey
 * and onEnter switch between the states. setFrame stores encoded frame bytes, tick decodes them
 * into PhotoState's bitmap, and draw paints that bitmap through PhotoState's matrix. init must run
 * before any other callback.
 */
package app.lobby;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;

import app.net.FrameServer;
import app.net.PeerInfo;
import app.net.Packet;
import app.net.ServerListener;
import app.net.SocketServer;

import common.util.codec.PacketCodec;

import com.game.core.GameBean;

import app.render.BaseScene;
import app.render.ColorPaint;
import app.view.ActionButton;
import app.view.ControlButton;
import app.view.CountdownView;
import app.view.HintPanel;
import app.view.IconButton;
import app.view.PreviewPanel;
import app.view.ProgressIndicator;

import game.config.Labels;
import game.config.ScreenConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

/***
 * Webcam screen: shows the frames received from the client and lets the
 * user move, zoom, rotate and capture them
 * 
 **/
public class WebcamScreen extends BaseScene implements ServerListener {
	public ProgressIndicator progress;
	public ActionButton captureButton;
	public ActionButton cornerButton;

	public ControlButton rowButton;
	public ControlButton chatButton;
	public ControlButton exitButton;
	public ControlButton helpButton;

	public IconButton playerIcon;
	public IconButton fileIcon;

	public IconButton toggleIcon;

	public CountdownView countdown;
	public PreviewPanel preview;

	public HintPanel hintPanel;
	/**
	 * The same PhotoState object is handed to the preview panel in init, so frames decoded in tick
	 * and matrix changes made by touches reach draw directly.
	 */
	public PhotoState photoState;

	public SocketServer server;

	// Events
	public boolean touchActive;

	// Frames waited before exiting
	public int frameCounter;

	public WebcamScreen(GameBean data) {
		super(data);
	}

	/**
	 * Runs on the SocketServer thread for each packet it reads: type 2 switches to state 2, type 3
	 * drops back to waiting state 1, and other types are ignored.
	 */
	@Override
	public void onPacket(Packet packet, int peerId) {
		int type = packet.type;
		if (type == 2) {
			countdown.setState(0);
			state = 2;
		} else if (type == 3) {
			countdown.setState(3);
			state = 1;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// Preview
		PreviewPanel panel = preview;
		// Panel state 1 is set at start-up and paints the latest bitmap through the matrix; state
		// 2 is set by onKey when leaving, and fills the 1280x752 layout area with paint 1 instead.
		if (panel.state == 1) {
			PhotoState photoState = panel.photoState;
			if (photoState.bitmap != null) {
				canvas.save();
				canvas.drawBitmap(photoState.bitmap, photoState.matrix, null);
				canvas.restore();
			}
		} else if (panel.state == 2) {
			panel.drawRect(canvas, 0, 0, 1280, 752, panel.getPaint(1));
		}

		// The action button
		captureButton.drawIcon(canvas);

		// Preview icon
		fileIcon.drawStatus(canvas);

		// Gesture icon
		toggleIcon.drawStatus(canvas);

		// Action button
		cornerButton.drawIcon(canvas);

		// The hint panel
		HintPanel hint = hintPanel;
		// Hint state 1 is set when the control bar opens; hintIndex copies photoState.mode in
		// updateButtons, so image 21 is shown for mode 0 and image 22 for mode 1.
		if (hint.state == 1) {
			hint.drawImage(canvas, 1, hint.offsetX, hint.offsetY);
			// Action hints
			int[] buttonPos = Labels.tableSize;
			if (hint.hintIndex == 0) {
				hint.drawImage(canvas, 21, buttonPos[0],
						buttonPos[1]);
			} else if (hint.hintIndex == 1) {
				hint.drawImage(canvas, 22, buttonPos[0],
						buttonPos[1]);
			}
		}

		// Control bar
		helpButton.drawByState(canvas);
		exitButton.drawByState(canvas);
		rowButton.drawByState(canvas);
		chatButton.drawByState(canvas);
		playerIcon.drawStatus(canvas);

		// The count
		countdown.drawOrbit(canvas);
		// The progress bar
		progress.drawOverlay(canvas);
	}

	/**
	 * Makes this screen the server's listener and builds every widget that draw, release and
	 * onTouch use, so it must run before them.
	 */
	@Override
	public void init() {
		GameBean data = gameBean;
		server = data.socketServer;
		server.listener = this;

		countdown = new CountdownView(data);
		countdown.setPosition(Labels.centerPos);

		photoState = new PhotoState();

		// Constructs the preview panel
		preview = new PreviewPanel(data);
		preview.photoState = photoState;

		// The action button
		captureButton = new ActionButton(data);
		captureButton.setPosition(Labels.wheelSize);
		captureButton.setBounds(Labels.wheelRect);

		fileIcon = new IconButton(data);
		fileIcon.setPosition(Labels.footerPos);

		toggleIcon = new IconButton(data);
		toggleIcon.setState(4);

		// The action button
		cornerButton = new ActionButton(data);
		cornerButton.setPosition(Labels.bigButtonSize);
		cornerButton.setBounds(Labels.cornerRect);
		// The hint panel initialization
		hintPanel = new HintPanel(data);

		// Control bar
		exitButton = new ControlButton(data);
		exitButton.setPosition(Labels.exitPos);
		exitButton.setBounds(Labels.exitRect);

		helpButton = new ControlButton(data);
		helpButton.setPosition(Labels.helpPos);
		helpButton.setBounds(Labels.helpRect);

		rowButton = new ControlButton(data);
		rowButton.setPosition(Labels.rowPos);
		rowButton.setBounds(Labels.rowRect);

		chatButton = new ControlButton(data);
		chatButton.setPosition(Labels.chatPos);
		chatButton.setBounds(Labels.chatRect);

		playerIcon = new IconButton(data);

		// The progress bar
		progress = new ProgressIndicator(data);
		progress.setState(3);

	}

	@Override
	public void release() {
		switch (state) {
		case 0:// Start
		{
			// Register the host and start the server
			server.listener = this;
			// Peer id 1 is kept for the host address; findClient gives out ids from 2 upwards, and
			// queueReply only sends to ids already in clientInfos.
			PeerInfo peerInfo = new PeerInfo();
			peerInfo.host = gameBean.hostAddress;
			peerInfo.hostId = 1;
			server.clientInfos.put(1, peerInfo);
			// start has to come before queueReply, which locks the PacketSender that start
			// creates.
			server.start();
			// Send the login packet
			Packet packet = PacketCodec.create(1);
			packet.tail = gameBean.playerColor;
			packet.name = gameBean.playerName;
			// queueReply reads extra as the target peer id, so this login packet goes to peer 1.
			packet.extra = 1;
			server.queueReply(packet);

			countdown.setState(5);

			// Start the frame server
			FrameServer frameServer = gameBean.frameServer;
			frameServer.peer = this;
			frameServer.thread = new Thread(frameServer);
			frameServer.running = true;
			frameServer.thread.start();

			preview.setState(1);
			// Initialize the button state
			photoState.mode = 0;
			cornerButton.setState(8);
			// Update the state
			state = 1;
		}
			break;
		case 1:
			break;
		case 2:// The photo
		{
			// The thumbnail display
			PhotoState photo = photoState;
			// Stage 2 means onTouch finished writing a PNG: the file icon shows the saved path,
			// the capture button gets state 6 again, and stage 0 allows the next capture.
			if (photo.stage == 2) {
				fileIcon.text = photo.photoPath;
				fileIcon.setState(3);
				captureButton.setState(6);
				photo.stage = 0;
			}
		}
			break;
		case 3:// Exit
		{
			// This state is entered with progress set to 1; nothing is stopped until
			// progress.state reaches 2.
			if (progress.state == 2) {
				// Stop the servers
				server.stop();
				FrameServer frameServer = gameBean.frameServer;
				if (frameServer.serverSocket != null) {
					try {
						frameServer.serverSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				frameServer.running = false;
				gameBean.nextScene = 2;
			}
		}
			break;
		case 4:// Waiting before exit
		{
			// frameCounter starts at 0, so five calls only increment it and the sixth sets
			// progress to 1 and moves to state 3.
			if (frameCounter < 5) {
				frameCounter++;
			} else {
				progress.setState(1);
				state = 3;
			}
		}
			break;
		case 5: // Camera control
		{
			// onTouch sets these pressed flags in state 5. Only one of row, chat and help is
			// handled per call, and each clears its own flag so it acts once; exit is checked on
			// every call.
			if (rowButton.pressed)
			{
				photoState.updateMatrix();
				playerIcon.index = photoState.rotation;
				rowButton.setPressed(false);
			} else if (chatButton.pressed)
			{
				PhotoState photoState = this.photoState;
				// rotation cycles 0, 1, 2, 3, 0, and each step adds a 90 degree turn about the
				// frame centre (for a 640x480 frame, around 320, 240).
				photoState.rotation++;
				if (photoState.rotation > 3) {
					photoState.rotation = 0;
				}
				photoState.matrix.preRotate(90, photoState.frameWidth / 2,
						photoState.frameHeight / 2);
				playerIcon.index = photoState.rotation;
				chatButton.setPressed(false);
			} else if (helpButton.pressed) {
				PhotoState photoState = this.photoState;
				// Toggles between mode 0, where onTouch drags and pinches, and mode 1, where it
				// captures; updateButtons then refreshes the buttons for the new mode.
				if (photoState.mode == 0) {
					photoState.mode = 1;
				} else if (photoState.mode == 1) {
					photoState.mode = 0;
				}
				updateButtons();
				helpButton.setPressed(false);
			}

			// Return
			if (exitButton.pressed) {
				// Hides the hint and the control buttons and returns to state 2; cornerButton and
				// captureButton keep the states that updateButtons gave them.
				hintPanel.setState(0);
				helpButton.setState(0);
				exitButton.setState(0);
				rowButton.setState(0);
				chatButton.setState(0);
				playerIcon.setState(0);

				exitButton.setPressed(false);
				state = 2;
			}
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Action 15 starts leaving the screen: a type 3 packet is queued for peer 1, the preview
	 * switches to its state 2, and state 4 counts release calls before shutdown. Other actions are
	 * ignored.
	 */
	@Override
	public void onKey(int action) {
		switch (action) {
		case 15:
		{
			// Notify the client
			Packet packet = PacketCodec.create(3);
			packet.extra = 1;
			server.queueReply(packet);
			countdown.setState(2);
			preview.setState(2);
			// Update the state
			state = 4;
		}
			break;
		}
	}

	/**
	 * State 2 pans, zooms, opens the control bar or saves a photo; state 5 only marks one control
	 * button as pressed for release; state 1 starts an exit on any touch-down.
	 */
	@Override
	public void onTouch(float x, float y, MotionEvent e, int position) {
		int nx = (int) x;
		int ny = (int) y;
		if (state == 2) {
			// Shooting state
			int pointerCount = e.getPointerCount();
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				// The corner button opens the control bar: buttons are set for the current mode,
				// help and exit are shown, and state 5 takes over touch input.
				if (cornerButton.contains(nx, ny)) {
					// Update the button status
					updateButtons();
					hintPanel.setState(1);
					helpButton.setState(12);
					exitButton.setState(9);
					state = 5;
				} else {
					PhotoState photo = this.photoState;
					if (photo.mode == 0) {
						// A fresh one-finger touch in drag mode resets tracking: the -1 values
						// make the first move only record a position, and distance 0 makes the
						// next pinch take a new baseline.
						if (pointerCount == 1) {
							photo.lastX = -1;
							photo.lastY = -1;
							photo.lastDistance = 0;
						}
					} else if (photo.mode == 1) {
						if (photo.stage == 0) {
							// Capture needs stage 0 and a decoded bitmap; stage 1 blocks repeat
							// captures while the file is written, and the write happens right here
							// inside the touch handler.
							if (captureButton.contains(nx, ny) && photo.bitmap != null) {
								photo.stage = 1;
								captureButton.setState(7);
								PhotoState photoState = this.photoState;
								// save png
								String currentDate = "";
								String save_dir = "";
								String filename = "";
								Calendar calendar = Calendar.getInstance();

								currentDate += "image_";
								currentDate += calendar.get(Calendar.YEAR);
								// Calendar.MONTH counts from zero, hence the +1. The name becomes
								// image_ plus the year, two-digit month and day, an underscore,
								// two-digit hour, minute and second, three-digit milliseconds, and
								// .png.
								currentDate += String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH) + 1);
								currentDate += String.format(Locale.US, "%02d", calendar.get(Calendar.DAY_OF_MONTH));
								currentDate += "_";
								currentDate += String.format(Locale.US, "%02d", calendar.get(Calendar.HOUR_OF_DAY));
								currentDate += String.format(Locale.US, "%02d", calendar.get(Calendar.MINUTE));
								currentDate += String.format(Locale.US, "%02d", calendar.get(Calendar.SECOND));
								currentDate += String.format(Locale.US, "%03d", calendar.get(Calendar.MILLISECOND));

								save_dir += "/WifiWebcam/";
								filename += currentDate + ".png";
								// photoPath keeps the path relative to external storage, for
								// display on the file icon; the full path is built below.
								photoState.photoPath = save_dir + filename;

								FileOutputStream out = null;
								try {
									filename = Environment
											.getExternalStorageDirectory()
											+ save_dir + filename;
									save_dir = Environment
											.getExternalStorageDirectory()
											+ save_dir;
									// create path
									File path = new File(save_dir);
									// If the folder cannot be created, opening the stream below
									// throws FileNotFoundException, which the first catch handles.
									if (!path.exists())
										path.mkdirs();

									File f = new File(filename);
									out = new FileOutputStream(f);

									// The watermark is drawn on a mutable ARGB_8888 copy, so the
									// bitmap shown in the preview stays unchanged.
									Bitmap bitmap = photoState.bitmap.copy(
											Bitmap.Config.ARGB_8888, true);
									Canvas canvas = new Canvas(bitmap);

									// Label positions use a 1280x752 layout, so x and text size
									// scale by width/1280 and y by height/752; for a 640x376 frame
									// both factors are 0.5, and a layout x of 1000 becomes 500.
									float scale = bitmap.getWidth()
											/ 1280.0F;
									float scale2 = bitmap.getHeight()
											/ 752.0F;
									int[] timerPos = Labels.timerPos;
									ColorPaint paint = new ColorPaint(255,
											255, 255, 255,
											(int) (timerPos[2] * scale));
									// With right alignment, the scaled x becomes the right edge of
									// the text.
									paint.setTextAlign(Paint.Align.RIGHT);
									PhotoState.drawText(canvas,
											Labels.waterText, timerPos[0]
													* scale, timerPos[1]
													* scale2, paint);

									// compress returning false is turned into an IOException, so
									// the finally block treats it like any other failed write.
									if (!bitmap.compress(
											Bitmap.CompressFormat.PNG, 100, out)) {
										throw new IOException("PNG not written");
									}
									out.flush();
									out.close();
									photoState.stage = 2;
								} catch (FileNotFoundException e1) {
									e1.printStackTrace();
									Log.v("TEST", "FileNotFoundException:"
											+ e1.toString());
								} catch (IOException e1) {
									e1.printStackTrace();
									Log.v("TEST", "IOException:" + e1.toString());
								} finally {
									// Any path that does not reach the end of the try, including
									// uncaught exceptions, leaves stage at 1, so this check alone
									// decides the cleanup; on success the stream is already
									// closed.
									if (photoState.stage == 1) {
										// Not saved: close the file, the button takes another capture
										photoState.stage = 0;
										captureButton.setState(6);
										try {
											if (out != null)
												out.close();
										} catch (IOException e1) {
											e1.printStackTrace();
										}
									}
								}

							}
						}
					}
					// touchActive gates ACTION_MOVE handling; a touch-down on the corner button
					// does not set it.
					touchActive = true;
				}
				fileIcon.setState(0);
			} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
				if (touchActive) {
					PhotoState photo = this.photoState;
					if (photo.mode == 0)// Drag mode
					{

						if (pointerCount == 2) // Multiple fingers
						{
							float x0 = e.getX(0);
							float y0 = e.getY(0);
							float x1 = e.getX(1);
							float y1 = e.getY(1);
							PhotoState photo2 = this.photoState;
							float disX = Math.abs(x0 - x1);
							float disY = Math.abs(y0 - y1);
							double distance = Math.sqrt(disY * disY + disX
									* disX);
							// The first two-finger sample sets the baseline distance; the next
							// three moves only count samples, so scaling starts on the fifth move.
							if (photo2.lastDistance == 0.0) {
								photo2.lastDistance = distance;
								photo2.pointerSamples = 0;
							} else if (photo2.pointerSamples > 3) {
								// Each step scales relative to the last distance applied: fingers
								// moving from 200 to 220 px apart give lastScale 1.1, which
								// multiplies zoom and scales the matrix about the frame centre.
								photo2.lastScale = (float) (distance / photo2.lastDistance);
								photo2.zoom *= photo2.lastScale; // Update the
																	// last
																	// zoom
																	// ratio
								photo2.matrix.preScale(photo2.lastScale,
										photo2.lastScale, photo2.frameWidth / 2,
										photo2.frameHeight / 2);
								photo2.lastDistance = distance;
							}
							photo2.pointerSamples++;
						} else if (pointerCount == 1) // One finger
						{
							float x2 = e.getX();
							float y2 = e.getY();
							// Moves the image by the change since the last event; the -1 check
							// skips the first move after a reset.
							if (photo.lastX != -1 && photo.lastY != -1) {
								photo.matrix.postTranslate(x2 - photo.lastX, y2
										- photo.lastY); // Move
							}
							photo.lastX = x2;
							photo.lastY = y2;
						}
					}
				}
			} else if (e.getAction() == MotionEvent.ACTION_UP) {
				touchActive = false;
			} else if (e.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
				// getActionMasked is needed because a pointer-up action also carries the pointer
				// index.
				PhotoState photo = this.photoState;
				if (photo.mode == 0) {
					// Lifting one of two fingers resets drag and pinch tracking, and clearing
					// touchActive ignores the remaining finger until a new touch-down.
					if (pointerCount == 2) {
						if (touchActive) {
							photo.lastDistance = 0;
							photo.lastX = -1;
							photo.lastY = -1;
						}
					}
					touchActive = false;
				}
			}
		} else if (state == 5) {
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				// Move
				ControlButton target;
				// Buttons are tested in the order row, chat, help, exit. Row and chat count only
				// in states 13 and 14, which updateButtons sets in mode 0, so in mode 1 a touch on
				// them falls through.
				if (rowButton.contains(nx, ny)
						&& rowButton.state == 13) {
					target = rowButton;
				} else {
					if (chatButton.contains(nx, ny)
							&& chatButton.state == 14) {
						target = chatButton;
					} else {
						if (helpButton.contains(nx, ny)) {
							target = helpButton;
						} else {
							if (exitButton.contains(nx, ny)) {
								target = exitButton;
							} else {
								return;
							}
						}
					}
				}
				target.setPressed(true);
			}
		} else if (state == 1) {
			// Wait for the connection or display
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				// While waiting in state 1, any touch-down starts the exit; release then waits in
				// state 3 for the progress indicator.
				progress.setState(1);
				state = 3;
			}
		}
	}

	/**
	 * State 1 exits straight to state 3, and states 3 and 4 are already on the way to shutdown;
	 * every other state posts message 15 instead.
	 */
	@Override
	public void onEnter() {
		if (state == 1) {
			progress.setState(1);
			state = 3; // Exit
		} else if ((state != 4) && (state != 3)) {
			gameBean.actionHandler.sendEmptyMessage(15);
		}
	}

	/**
	 * In state 2 the stored frame bytes are decoded again on every tick; BitmapFactory returns
	 * null for bytes it cannot decode, and draw then skips painting.
	 */
	@Override
	public void tick(long dt) {
		// Update the preview photo
		if (state == 2) {
			PhotoState photoState = this.photoState;
			if (photoState.frameData != null) {
				photoState.bitmap = BitmapFactory.decodeByteArray(
						photoState.frameData, 0, photoState.frameData.length);
			}
		}
		// The count
		countdown.rotate();
		// The progress bar
		progress.updateFade(dt);
	}

	/**
	 * Sets the buttons and the hint image to match photoState.mode; a mode other than 0 or 1 only
	 * updates hintIndex.
	 */
	public final void updateButtons() {
		hintPanel.hintIndex = photoState.mode;

		if (photoState.mode == 0) {
			cornerButton.setState(8);
			rowButton.setState(13);
			chatButton.setState(14);
			playerIcon.setState(5);
			captureButton.setState(0);
		} else if (photoState.mode == 1) {
			cornerButton.setState(9);
			rowButton.setState(0);
			chatButton.setState(0);
			playerIcon.setState(0);
			captureButton.setState(6);
		}
	}

	/**
	 * Server errors, such as code 0 for a port that could not be bound, are not acted on.
	 */
	@Override
	public void onError(int errorCode) {
	}

	/**
	 * Stores the newest frame's size and bytes for tick. On a size change, scale becomes the
	 * smaller screen-to-frame ratio so the whole frame fits, then updateMatrix runs.
	 */
	public void setFrame(int width, int height, byte[] data) {
		PhotoState photoState = this.photoState;
		if (width != photoState.frameWidth
				|| height != photoState.frameHeight) {
			photoState.frameWidth = width;
			photoState.frameHeight = height;

			// For example, a 640x480 frame on a 1280 by 752 screen gives sx 2.0 and sy about 1.57,
			// so scale is about 1.57.
			float sx = (float) ScreenConfig.width / (width * 1f);
			float sy = (float) ScreenConfig.height / (height * 1f);
			photoState.scale = sy > sx ? sx : sy;
			photoState.updateMatrix();
		}

		PhotoState photo2 = this.photoState;
		photo2.frameWidth = width;
		photo2.frameHeight = height;
		photo2.frameData = data;
	}
}
