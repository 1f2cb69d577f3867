// Stand-in for the ad SDK's shrunk logging class, which no registry serves under this name:
// it only logs, so StringHelper.wrapRemoteException runs.
package d.c.b.a.a.w;

import android.util.Log;

public class a {
    public static void k2(String msg, Throwable t) {
        Log.w("Ads", msg, t);
    }
}
