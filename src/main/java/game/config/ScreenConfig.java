/*
 * Mutable process-wide screen settings; scaleX and scaleY start at 1, leaving DrawableCache images
 * unscaled until they are changed.
 */
package game.config;

public class ScreenConfig {

    public static int width = 520;
    public static int height = 640;
    public static float scaleX = 1f; // 画面宽度缩放值
    public static float scaleY = 1f; // 画面长度缩放值

    public static float baseScale = 1f;
    public static float fontScale = 1f;
    public static float strokeWidth = 5f;
}
