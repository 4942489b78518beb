/*
 * Supplies the shared parts a model-loading config builds on. BaseConfig gives subclasses one
 * static Locator and a time-window guard. Locator reports whether the app is debuggable, gives the
 * path of its private model directory, and returns FaceAIModelInterface.loadAIModel applied to the
 * device's build fingerprint.
 */
package app.face.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.ai.face.lib.R;
import com.ndk.face.FaceAIModelInterface;

public class ModelConfig {

    public abstract static class BaseConfig {

        protected static final Locator locator = new Locator();

        // Times are epoch seconds. Outside [sTime, eTime] the models may not be loaded.
        protected void checkWindow(Context context, long sTime, long eTime) {
            // Integer division truncates the milliseconds to whole seconds. Both bounds are
            // inclusive, so a time equal to sTime or eTime passes, while an sTime greater than
            // eTime rejects every time.
            long now = System.currentTimeMillis() / 1000;
            if (now < sTime || now > eTime) {
                throw new IllegalStateException(context.getString(R.string.load_model_error_tips_content));
            }
        }
    }

    // Where the loader reads the facts of the app and the device from.
    public static final class Locator {

        public boolean isDebug(Context context) {
            return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }

        public String getModelDir(Context context) {
            return context.getDir("model", Context.MODE_PRIVATE).getAbsolutePath();
        }

        public String getDeviceKey() {
            return FaceAIModelInterface.loadAIModel(Build.FINGERPRINT);
        }
    }
}
