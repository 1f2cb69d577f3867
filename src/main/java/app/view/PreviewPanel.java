/*
 * Indicator that holds a PhotoState reference and adds no drawing or update logic.
 */
package app.view;

import com.game.core.GameBean;

import app.lobby.PhotoState;
import app.render.Indicator;

public class PreviewPanel extends Indicator {
    public PhotoState photoState;

    public PreviewPanel(GameBean gameBean) {
        super(gameBean);
    }
}
