/*
 * Constructs a SoundPool limited to three simultaneous streams on the music stream type, plus an
 * empty HashMap, both as constructor locals.
 */
package game.cache;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.game.core.GameBean;

import java.util.HashMap;

public class SoundManager {

    public SoundManager(Context context, GameBean gameBean) {
        //初始化 SoundPool, 最大并发数3,设定音频流类型为多媒体
        SoundPool soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 5);
        HashMap map = new HashMap();
    }
}
