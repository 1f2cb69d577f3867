/*
 * Loads localized strings from the given Resources into static fields and holds fixed integer
 * layout values as static arrays. The string fields stay null until a Labels instance is
 * constructed, and each new instance overwrites them. Code reading them therefore depends on that
 * constructor having run first.
 */
package game.config;

import android.content.res.Resources;

import com.game.wifiwebcam.R;

public class Labels {

    public static String joinLabel;
    public static String quitLabel;
    public static String waterText;
    public static String drawOverLabel;
    public static String serviceOpenLabel;
    public static String cameraErrorLabel;
    public static String[] cameraOkMessages;

    /**
     * final fixes only the array reference; elements of these shared arrays can still be written
     * by any code that reaches them.
     */
    public static final int[] menuButtonPos = {36, 26};
    public static final int[] backgroundSize = {420, 280};
    public static final int[] panelRect = {420, 420, 490, 100};
    public static final int[] dialogSize = {420, 570};
    public static final int[] headerRect = {0, 0, 490, 100};
    public static final int[] bannerSize = {950, 360};
    public static final int[] logoRect = {0, 0, 300, 300};
    public static final int[] iconRect = {50, 75, 210, 10};

    public static final int[] previewRect = {5, 60, 290, 230};
    public static final int[] controlPos = {30, 450};
    public static final int[] optionRect = {0, 0, 350, 100};
    public static final int[] hintPos = {30, 600};
    public static final int[] infoRect = {0, 0, 350, 100};


    public static final int[] screenSize = {1270, 710};
    public static final int[] buttonPos = {60, 35};
    public static final int[] labelPos = {330, 35};
    public static final int[] barPos = {600, 50};
    public static final int[] toolRect = {0, 0, 230, 100};
    public static final int[] toolbarRect = {0, 0, 230, 100};
    public static final int[] pausePos = {700, 170};
    public static final int[] statusRect = {0, 0, 500, 100};
    public static final int[] scorePos = {1150, 35};
    public static final int[] iconSmallRect = {0, 0, 100, 100};

    public static final int[] cardPos = {140, 515};
    public static final int[] cardRect = {0, 0, 150, 150};
    public static final int[] handPos = {990, 515};
    public static final int[] handRect = {0, 0, 150, 150};
    public static final int[] deckPos = {990, 515};
    public static final int[] tipPos = {95, 240};

    public static final int[] boardRect = {100, 330, 1080, 360};
    /**
     * The sums are constant expressions and evaluate to {680, 376}.
     */
    public static final int[] centerPos = {172 + 508, 100 + 276};
    public static final int[] offsetPos = {0, -60};
    public static final int[] marginSpec = {0, 80, 40};
    public static final int[] footerPos = {0, 700};

    public static final int[] wheelSize = {562, 562};
    public static final int[] wheelRect = {0, 0, 150, 150};
    public static final int[] timerPos = {1250, 10, 70};
    public static final int[] timerRect = {0, 0, 70};

    /**
     * These eight values run from 19 down to 12, the same numbers PaintCache.getPaint accepts for
     * its alpha-fading paints, where id 19 has alpha 45 and id 12 has alpha 255.
     */
    public static final int[] rankOrder = {19, 18, 17, 16, 15, 14, 13, 12};
    /**
     * Holds each number from 27 to 44 exactly once, in a custom order; DrawableCache.getDrawable
     * maps that same range to its cm_ images.
     */
    public static final int[] cameraModeIds = {32, 33, 34, 27, 35, 36, 37, 38, 39, 40, 41, 29, 42, 30, 28, 31, 43, 44};
    public static final int[] bigButtonSize = {1150, 625};
    public static final int[] cornerRect = {0, 0, 100, 100};
    public static final int[] tableSize = {450, 430};
    public static final int[] exitPos = {945, 600};
    public static final int[] exitRect = {0, 0, 230, 100};
    public static final int[] helpPos = {910, 430};
    public static final int[] helpRect = {0, 0, 300, 100};
    public static final int[] rowPos = {300, 70};
    public static final int[] rowRect = {0, 0, 400, 100};
    public static final int[] chatPos = {910, 250};
    public static final int[] chatRect = {0, 0, 300, 100};
    public static final int[] sidePos = {500, 300};
    /**
     * Rotation steps are stored as text, indexed 0 to 3.
     */
    public static final String[] rotationNames = {"0", "90", "180", "270"};
    public static final int[] rulePos = {440, 360};
    public static final int[] ruleRect = {0, 0, 400, 150};
    public static final int[] resultPos = {640, 175};
    /**
     * Holds the same values as resultPos but is a separate array, so writing to one does not
     * change the other.
     */
    public static final int[] resultPosAlt = {640, 175};
    public static final int[] notePos = {525, 560};
    public static final int[] noteRect = {0, 0, 230, 100};
    public static final int[] soundPos = {170, 520};
    public static final int[] soundRect = {0, 0, 400, 150};
    public static final int[] playerPos = {750, 520};
    public static final int[] playerRect = {0, 0, 400, 150};
    public static final int[][] seatPositions = {{640, 125}, {640, 376}};
    public static final int[] seatOffset = {0, 0, 100};

    /**
     * Kept from the constructor for use by getString.
     */
    public Resources resources;

    public Labels(Resources res) {
        // resources must be assigned before the getString calls below, which read it.
        this.resources = res;
        joinLabel = getString(R.string.join);
        quitLabel = getString(R.string.quit);
        getString(R.string.error);
        waterText = getString(R.string.water_text);
        drawOverLabel = getString(R.string.draw_over);
        serviceOpenLabel = getString(R.string.service_open);
        // Reads the camera_ok string-array resource in a single call, unlike the single strings
        // around it.
        cameraOkMessages = this.resources.getStringArray(R.array.camera_ok);
        cameraErrorLabel = getString(R.string.camera_error);
    }

    /**
     * Resources.getString throws Resources.NotFoundException when the id has no string resource,
     * so a bad id makes the constructor fail.
     */
    public String getString(int val) {
        return resources.getString(val);
    }
}
