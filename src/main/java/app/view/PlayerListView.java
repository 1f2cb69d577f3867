package app.view;

import android.util.SparseArray;

import com.game.core.GameBean;

import app.net.SendTask;
import app.render.ColorPaint;
import app.render.Indicator;

/**
 * 可滚动列表
 */
public class PlayerListView extends Indicator {
    public int visibleCount;
    public int itemHeight; //列表项高度
    public int rowPadding;
    public int selected = -1;
    public SparseArray<SendTask> items;
    public int touchStartY;
    public ColorPaint rowPaint;
    public int lastIndex;
    public int touchY;
    public int topIndex;
    public int maxScroll; //最大滚动距离
    public ColorPaint selectPaint;
    public int scrollOffset;
    public int scrollBase;
    public ColorPaint shadowPaint;
    public ColorPaint headerPaint;
    public ColorPaint borderPaint;
    public int updateMaxScroll;

    public PlayerListView(GameBean gameBean) {
        super(gameBean);
    }

    /**
     * 滚动偏移钳位计算
     */
    public int clampedScroll() {
        // The drag distance is added to scrollBase, then clamped to [0, maxScroll]. Example: base
        // 40, start 300, current 260 gives 0.
        int clamped = this.scrollBase + this.touchY - this.touchStartY;
        if (clamped > this.maxScroll) {
            clamped = this.maxScroll;
        } else if (clamped < 0) {
            clamped = 0;
        }
        return clamped;
    }

    /**
     * 根据列表长度重新计算 maxScroll
     */
    public final void recalcMaxScroll() {
        // items must be non-null. Example: 10 items of height 60 with scrollOffset 400 give
        // maxScroll 200. An empty list gives 0.
        int totalHeight = this.items.size() * this.itemHeight;
        if (this.scrollOffset < totalHeight) {
            this.maxScroll = totalHeight - this.scrollOffset;
        } else {
            this.maxScroll = 0;
        }
    }

    /**
     * 按host查找列表项的key，-1表示未找到
     */
    public final int findItemIndex(String host) {
        int result = -1;
        for (int i = 0; i < this.items.size(); i++) {
            // The result is the SparseArray key, not the position. The first match in ascending
            // key order wins.
            if (this.items.valueAt(i).host.equals(host)) {
                result = this.items.keyAt(i);
                break;
            }
        }
        return result;
    }
}
