// Stand-in for the ad SDK's shrunk binder wrapper, which no registry serves under this name:
// it holds the binder it wraps, so StringHelper.readBinderService runs.
package d.c.b.a.c;

import android.os.IBinder;

public class a {
    public final IBinder binder;

    public a(IBinder binder) {
        this.binder = binder;
    }

    public static class a_2 {
        public static a G0(IBinder binder) {
            return binder == null ? null : new a(binder);
        }
    }
}
