/*
 * Process-wide debug switch; enable sets it and logs the package name under the FaceAI tag.
 */
package debug;

import android.content.Context;
import android.util.Log;

public final class DebugSupport {

    public static boolean enabled = false;

    public static void enable(Context context) {
        enabled = true;
        Log.d("FaceAI", "Debug support enabled for " + context.getPackageName());
    }
}
