/*
 * Click listener that dismisses the service's dialog; it holds only the service it was built with
 * and keeps no other state.
 */
package app.webcam.overlay;

import android.view.View;

import com.game.window.WebcamService;

/**
 * Closes the viewer list dialog.
 */
public class DismissClickListener implements View.OnClickListener {
    public WebcamService service;

    public DismissClickListener(WebcamService service) {
        this.service = service;
    }

    @Override
    public void onClick(View v) {
        service.dialog.dismiss();
    }
}
