/*
 * Builds scene objects on demand from an int key and caches each one in a SparseArray, so a key
 * always yields the same scene instance, all sharing the GameBean passed in.
 */
package game.cache;

import android.util.SparseArray;

import com.game.core.GameBean;

import app.render.BaseScene;
import app.lobby.GameRoundScene;
import app.lobby.HomePanel;
import app.lobby.LanLobbyScene;
import app.lobby.PlayerPanel;
import app.lobby.WebcamScreen;

public class ItemFactory {
    public SparseArray<BaseScene> itemCache;
    public GameBean gameBean;
    public ItemFactory(GameBean gameBean) {
        this.gameBean = gameBean;
        this.itemCache = new SparseArray<>();
    }

    public BaseScene getItem(int val) {
        BaseScene item = itemCache.get(val);
        if (item == null) {
            switch (val) {
                case 1:
                    item = new PlayerPanel(gameBean);
                    break;
                case 2:
                    item = new HomePanel(gameBean);
                    break;
                case 3:
                    item = new LanLobbyScene(gameBean);
                    break;
                case 4:
                    item = new GameRoundScene(gameBean);
                    break;
                case 5:
                    item = new WebcamScreen(gameBean);
                    break;
                // Keys other than 1 to 5 also build a HomePanel, but it is cached under its own
                // key, so it is a separate instance from the one for key 2.
                default:
                    item = new HomePanel(gameBean);
                    break;
            }
            itemCache.put(val, item);
        }
        return item;
    }

}
