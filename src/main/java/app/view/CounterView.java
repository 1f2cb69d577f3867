/*
 * Indicator that adds a slotX and slotY pair and has no drawing of its own.
 */
package app.view;

import com.game.core.GameBean;

import app.render.Indicator;

public class CounterView extends Indicator {
    public int slotX;
    public int slotY;

    public CounterView(GameBean gameBean) {
        super(gameBean);
    }
}
