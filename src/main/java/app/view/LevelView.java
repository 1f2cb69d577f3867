/*
 * Indicator that holds a level number and adds no behaviour.
 */
package app.view;

import com.game.core.GameBean;

import app.render.Indicator;

public class LevelView extends Indicator {
    public int level;

    public LevelView(GameBean gameBean) {
        super(gameBean);
    }
}
