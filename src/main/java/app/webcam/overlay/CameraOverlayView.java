/*
 * Opens the camera when this floating view is attached, posts each preview frame to the frame
 * server's handler, and moves its own overlay window under touch drags. Attachment opens the
 * camera and starts the preview, surfaceCreated binds the preview to this view's surface, and
 * onPreviewFrame posts the preview width, height and raw bytes. Touch handling reads and writes
 * the service's shared main window params. A move past the touch slop starts a drag and adds the
 * remove bubble window, and the release sends a tap message, sends message 1 when over the bubble,
 * or removes the bubble.
 */
package app.webcam.overlay;

import android.content.Context;
import android.hardware.Camera;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.game.core.GameBean;
import com.game.window.WebcamService;

import game.config.ScreenConfig;

import java.io.IOException;

/**
 * The main floating window: shows the camera preview, sends its frames to the FrameServer and
 * can be dragged (onto the remove bubble to stop the service) or tapped (viewer list).
 */
public class CameraOverlayView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public GameBean gameBean;
    public WebcamService service;
    public Camera camera;
    public int previewWidth;
    public int previewHeight;
    /**
     * Distance in pixels a finger may travel before a press counts as a drag, taken from the
     * system's scaled touch slop.
     */
    public int touchSlop;
    // drag state: raw touch and window position at DOWN
    public float downX;
    public float downY;
    /**
     * Main window position at DOWN; each MOVE sets the window to this plus the total finger
     * offset, so per-event rounding never adds up.
     */
    public int startX;
    public int startY;
    /**
     * True from the first move past the slop until UP; it decides whether the bubble window must
     * still be added and whether UP is a tap.
     */
    public boolean dragging;

    public CameraOverlayView(Context context, GameBean gameBean, WebcamService service) {
        super(context);
        this.gameBean = gameBean;
        this.service = service;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Registers for surface callbacks so the preview display is bound only once the surface
        // exists.
        getHolder().addCallback(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Camera.open throws a RuntimeException when the camera is busy or unavailable, and
        // returns null on a device with no back camera; both cases reach the same null check.
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        // no usable back camera: the setup scene shows the camera error
        if (camera == null) {
            gameBean.cameraState = 2;
            return;
        }
        startSequence();
    }

    /** Sends every preview frame to the FrameServer; a second call restarts the same preview. */
    public void startSequence() {
        if (camera == null) {
            return;
        }
        // The preview size comes from the camera's current parameters, so every frame message
        // carries the size the bytes were produced at.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    /**
     * Called for every preview frame; arg1 and arg2 of the message hold width and height, and obj
     * holds the frame buffer.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // NV21 bytes, width, height, as FrameServer.handleMessage reads them
        Message.obtain(gameBean.frameServer.handler, 0, previewWidth, previewHeight, data).sendToTarget();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            // If attachment could not open the camera, the early return above leaves this surface
            // without a preview.
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        OverlayLayout layout = service.windowParams;
        WindowManager.LayoutParams mainParams = layout.mainParams;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the view itself moves during the drag,
                // which would shift view-relative coordinates.
                downX = event.getRawX();
                downY = event.getRawY();
                startX = mainParams.x;
                startY = mainParams.y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                int dx = (int) (event.getRawX() - downX);
                int dy = (int) (event.getRawY() - downY);
                if (!dragging) {
                    // Movement within the slop on both axes is ignored, so a slightly shaky press
                    // still counts as a tap on UP.
                    if (Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop) {
                        break;
                    }
                    // the drag's first move shows the remove bubble at the bottom centre
                    dragging = true;
                    float scale = Math.min(ScreenConfig.baseScale, ScreenConfig.fontScale);
                    // The bubble side is 200 design units times the smaller axis scale, so it
                    // stays square; on a 1920x1080 screen the scales are 1.5 and about 1.436,
                    // giving 287 pixels.
                    int size = (int) (200 * scale);
                    layout.bubbleParams = layout.createParams(0, 0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, size, size, 296);
                    // Cleared before the window is added, so the bubble first draws in its
                    // untouched look.
                    service.previewView.touched = false;
                    service.windowManager.addView(service.previewView, layout.bubbleParams);
                }
                // gravity is TOP|RIGHT, so x grows leftwards
                mainParams.x = startX - dx;
                mainParams.y = startY + dy;
                service.windowManager.updateViewLayout(this, mainParams);
                // Only a change in overlap redraws the bubble and sends message 3, so a drag that
                // stays over or off the bubble sends nothing more.
                boolean over = service.isOverlappingPreview();
                if (over != service.previewView.touched) {
                    service.previewView.touched = over;
                    service.previewView.invalidate();
                    service.handler.sendEmptyMessage(3);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                // A release without a drag is a tap and sends message 5; after a drag the bubble
                // window is always dealt with, either through message 1 or by removing it here.
                if (!dragging) {
                    service.handler.sendEmptyMessage(5);
                } else if (service.isOverlappingPreview()) {
                    service.handler.sendEmptyMessage(1);
                } else {
                    service.removePreviewView();
                }
                dragging = false;
                break;
        }
        // Every event is consumed, so this view keeps getting MOVE and UP after its DOWN.
        return true;
    }
}
