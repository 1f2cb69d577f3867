package common.util.codec;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.nio.ByteBuffer;

import app.net.Packet;
import game.config.ScreenConfig;

/**
 * Big-endian int codec for the packets and frames, the packet factory, and the scaled drawable
 * helper the widgets draw with.
 */
public class PacketCodec {

    public static byte[] intToBytes(int value) {
        // ByteBuffer is big-endian by default: 0x01020304 becomes {1, 2, 3, 4}.
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static int bytesToInt(byte[] bytes) {
        return readInt(bytes, 0);
    }

    public static int readInt(byte[] bytes, int offset) {
        // Needs offset + 4 <= bytes.length; otherwise ByteBuffer.wrap throws
        // IndexOutOfBoundsException.
        return ByteBuffer.wrap(bytes, offset, 4).getInt();
    }

    /**
     * Types 1 (login), 5 (answer) and 6 (announce) carry a name and a tail.
     */
    public static Packet create(int type) {
        return new Packet(type, type == 1 || type == 5 || type == 6 ? 1 : 0);
    }

    /**
     * (x, y) are in the design space; w and h are pixels, since the cache has scaled the bitmap.
     */
    public static void drawDrawable(Canvas canvas, Drawable drawable, int x, int y, int w, int h) {
        // Truncates to whole pixels: x 641 at a scale of 1.5 gives left 961.
        int left = (int) (x * ScreenConfig.baseScale);
        int top = (int) (y * ScreenConfig.fontScale);
        drawable.setBounds(left, top, left + w, top + h);
        drawable.draw(canvas);
    }
}
