/*
 * Abstract base for scenes that an outer loop ticks and draws. It keeps the shared GameBean and a
 * state value, requires init, tick, draw and release, and gives touch, key and enter empty
 * defaults.
 */
package app.render;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.game.core.GameBean;

/**
 * 场景基类：所有 tick/draw 的父类，管理场景生命周期
 */
public abstract class BaseScene {
    public GameBean gameBean;
    public int state;

    /**
     * Subclasses reach the shared caches through the stored reference.
     */
    public BaseScene(GameBean gameBean) {
        this.gameBean = gameBean;
    }

    public void onTouch(float touchX, float touchY, MotionEvent motionEvent, int touchType) {}

    public void onEnter() {}

    public abstract void release();

    public abstract void init();

    public void onKey(int what) {}

    public abstract void tick(long elapsedTime);

    public abstract void draw(Canvas canvas);
}
