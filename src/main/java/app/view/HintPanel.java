/*
 * Indicator that holds a hintIndex and has no drawing logic.
 */
package app.view;

import com.game.core.GameBean;

import app.render.Indicator;

public class HintPanel extends Indicator {
    public int hintIndex;

    public HintPanel(GameBean gameBean) {
        super(gameBean);
    }
}
