/*
 * Robolectric tests that pin down FaceModelLoader's behaviour. getInstance loads the allowed sign
 * list and the derived keys once per singleton. checkModels counts the loads of an unlisted
 * package in the database under modelPath, at most once per interval. Listed package keys are
 * admitted or refused according to the liveness type. The tests set the loader's static fields
 * directly, and reset restores them afterwards.
 */
package app.face.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.ai.face.core.db.DatabaseManger;
import com.ai.face.faceVerify.verify.FaceProcessBuilder;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessType;
import com.ndk.face.FaceAIModelInterface;

import debug.DebugSupport;
import entity.ModelRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FaceModelLoaderTest {

    /**
     * Package keys assigned straight into FaceModelLoader.packageKey. The tests expect the first
     * to allow MOTION checks without counting a load, and the second to be refused.
     */
    private static final String OPEN_FOR_MOTION = "d3dd8d6eb636d0e16f6715e7c73d2c0c0e783504f9890b9e0599b5a0a1c89989";
    private static final String CLOSED = "12acc8c7da85236789f49703c32866dbf894af5e99c96dd9de4ccbffa54238ab";

    private final Application context = RuntimeEnvironment.getApplication();
    private final FaceProcessBuilder silent = new FaceProcessBuilder(MotionLivenessType.SILENT);

    // The loader's statics and the database's single instance outlive a Robolectric test.
    @After
    public void reset() {
        FaceModelLoader.instance = null;
        FaceModelLoader.allowedSigns.clear();
        FaceModelLoader.checkIntervalMinutes = 25;
        FaceModelLoader.modelPath = "Lili0loO0";
        DebugSupport.enabled = false;
        // Closing the helper before clearing its private field through reflection releases the
        // open SQLite connection, so the next getInstance builds a fresh helper.
        DatabaseManger.Companion.getInstance(context).close();
        ReflectionHelpers.setStaticField(DatabaseManger.class, "instance", null);
    }

    private String storedCount() {
        ModelRecord record = DatabaseManger.Companion.getInstance(context).modelDao()
                .findByKey(FaceModelLoader.modelPath);
        // Null means no load has been counted yet; otherwise the stored value is decoded back into
        // the count text.
        return record == null ? null : FaceAIModelInterface.releaseAIModel(record.getValue());
    }

    @Test
    public void getInstanceLoadsTheSignListsOnce() {
        FaceModelLoader loader = FaceModelLoader.getInstance(context, true);
        assertEquals(13, FaceModelLoader.allowedSigns.size());
        assertTrue(FaceModelLoader.allowedSigns.contains("cb99b728063f0bc5d83d2cae69a6edee"));
        assertEquals(FaceAIModelInterface.loadAIModel("com.ai.face.lib"), FaceModelLoader.packageKey);
        assertEquals(25, FaceModelLoader.checkIntervalMinutes);
        assertFalse(DebugSupport.enabled);

        // A second call returns the same object and ignores its flag, so the 13-entry list stays.
        // Only after reset does a false flag give the 10-entry list.
        assertSame(loader, FaceModelLoader.getInstance(context, false));
        assertEquals(13, FaceModelLoader.allowedSigns.size());

        reset();
        FaceModelLoader.getInstance(context, false);
        assertEquals(10, FaceModelLoader.allowedSigns.size());
        assertFalse(FaceModelLoader.allowedSigns.contains("cb99b728063f0bc5d83d2cae69a6edee"));
    }

    @Test
    public void getInstanceInADebuggableAppWaitsLongerAndEnablesDebugSupport() {
        // Setting the flag on the shared ApplicationInfo makes the loader treat the app as
        // debuggable. The interval rises from 25 to 39 minutes, and modelPath becomes the encoding
        // of the old path with true appended.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        FaceModelLoader.getInstance(context, true);
        assertEquals(39, FaceModelLoader.checkIntervalMinutes);
        assertTrue(DebugSupport.enabled);
        assertEquals(FaceAIModelInterface.loadAIModel("Lili0loO0true"), FaceModelLoader.modelPath);
    }

    @Test
    public void checkModelsCountsTheLoadsOfAnUnlistedPackage() {
        FaceModelLoader loader = FaceModelLoader.getInstance(context, true);
        for (int load = 1; load <= 17; load++) {
            // Zeroing lastCheckTime puts every call outside the interval. The count rises by one
            // per call, and toasts start at the ninth load, so after load 12 there are 12 minus 8,
            // or 4.
            loader.lastCheckTime = 0;
            loader.checkModels(context, true, silent);
            assertEquals(String.valueOf(load), storedCount());
            assertEquals(Math.max(0, load - 8), ShadowToast.shownToastCount());
        }
        assertEquals(context.getString(com.ai.face.lib.R.string.load_model_error_tips_content),
                ShadowToast.getTextOfLatestToast());
        loader.lastCheckTime = 0;
        // After 17 counted loads, the 18th call throws instead of only warning.
        assertThrows(IllegalStateException.class, () -> loader.checkModels(context, true, silent));
    }

    @Test
    public void checkModelsRunsOncePerInterval() {
        FaceModelLoader loader = FaceModelLoader.getInstance(context, true);
        loader.checkModels(context, true, silent);
        // The second call falls inside the interval, so the count stays at 1.
        loader.checkModels(context, true, silent);
        assertEquals("1", storedCount());
    }

    @Test
    public void checkModelsAboveSdk37ShowsTheUpdateTipAndStillChecks() {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 38);
        try {
            FaceModelLoader.getInstance(context, true).checkModels(context, true, silent);
        } finally {
            // Restored in finally so that later tests see the real SDK level even if the check
            // throws.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(context.getString(com.ai.face.lib.R.string.update_sdk_tips_content),
                ShadowToast.getTextOfLatestToast());
        assertEquals("1", storedCount());
    }

    @Test
    public void checkModelsRejectsAStoredCountThatIsNotANumber() {
        FaceModelLoader loader = FaceModelLoader.getInstance(context, true);
        DatabaseManger.Companion.getInstance(context).modelDao().insert(
                new ModelRecord(FaceModelLoader.modelPath, FaceAIModelInterface.loadAIModel("many")));
        // The stored value is parsed as an integer, and the parse failure propagates out of
        // checkModels.
        assertThrows(NumberFormatException.class, () -> loader.checkModels(context, true, silent));
    }

    @Test
    public void listedKeysGetTheirTimeWindow() {
        FaceModelLoader loader = FaceModelLoader.getInstance(context, true);
        FaceModelLoader.packageKey = OPEN_FOR_MOTION;
        loader.checkModels(context, true, new FaceProcessBuilder(MotionLivenessType.MOTION));
        // No record means this key skips the load count for MOTION.
        assertNull(storedCount());

        // The same key is refused when the builder asks for SILENT.
        assertThrows(IllegalStateException.class, () -> loader.verifyModelSignature(context, silent));

        FaceModelLoader.packageKey = CLOSED;
        loader.lastCheckTime = 0;
        assertThrows(IllegalStateException.class, () -> loader.checkModels(context, true, silent));

        FaceModelLoader.packageKey = FaceAIModelInterface.loadAIModel("com.example.other");
        // An unlisted package key passes verifyModelSignature without an exception.
        loader.verifyModelSignature(context, silent);
    }
}
