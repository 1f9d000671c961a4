// Stand-in for the update-check SDK that Entry.onResumed starts once per process. There is no update
// server here, so the check only notes that it ran.
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class s {
    private s() {
    }

    /** Starts the update check for this activity's app. */
    public static void g(Activity activity) {
        Log.i("UpdateCheck", "no update server: " + activity.getPackageName() + " stays as it is");
    }
}
