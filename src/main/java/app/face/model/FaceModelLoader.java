/*
 * Gates use of the face models on a per-app key: getInstance builds, once, the static keys and the
 * list of accepted signatures from string-array resources, and checkModels, throttled by an
 * interval, routes each later check. An app whose derived package key is not in that list has its
 * loads counted in a database record. A listed key selects a case in verifyModelSignature that
 * passes one or more start and end times, in seconds, to checkWindow. All key state is static and
 * set only on the first getInstance call, so getInstance must run before checkModels or
 * verifyModelSignature.
 */
package app.face.model;

import debug.DebugSupport;
import entity.ModelRecord;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.ai.face.core.db.DatabaseManger;
import com.ai.face.faceVerify.verify.FaceProcessBuilder;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessType;
import com.ai.face.lib.R;
import com.ndk.face.FaceAIModelInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FaceModelLoader extends ModelConfig.BaseConfig {

    /**
     * Created lazily by getInstance with no locking; the fields below are static and shared by
     * every caller.
     */
    public static FaceModelLoader instance = null;
    public static String signKey, packageKey, deviceKey;
    /**
     * Filled only inside the first getInstance call; whether packageKey is in this list decides
     * which branch checkModels takes.
     */
    public static final List allowedSigns = new ArrayList();
    /**
     * Minimum gap in minutes between checks in checkModels: 25 by default, raised to 39 in debug.
     */
    public static int checkIntervalMinutes = 25 * 1;
    /**
     * Seed for the record key: getInstance appends the result of locator.isDebug and transforms it
     * with loadAIModel, and updateModelRecord uses the result as its database key.
     */
    public static String modelPath = "Lili0loO0";
    /**
     * Zero lets the first checkModels call pass the throttle.
     */
    public long lastCheckTime = 0;

    /**
     * Only the first call initializes; later calls return the same instance and ignore both
     * arguments, so a first call with search false leaves the base and search signatures out for
     * good.
     */
    public static FaceModelLoader getInstance(Context context, boolean search) {
        if (instance == null) {
            instance = new FaceModelLoader();
            // String concatenation appends the boolean as text, so debug and release builds get
            // different record keys.
            modelPath += locator.isDebug(context);
            modelPath = FaceAIModelInterface.loadAIModel(modelPath);
            if (search) {
                String[] keys = context.getResources().getStringArray(R.array.base_model_md5_key);
                allowedSigns.addAll(Arrays.asList(keys));
                String[] searKeys = context.getResources().getStringArray(R.array.SEARCH_AI_MODEL_SIGN);
                allowedSigns.addAll(Arrays.asList(searKeys));
            }
            // Verify signatures are added whatever search is.
            String[] verifyKeys = context.getResources().getStringArray(R.array.VERIFY_AI_MODEL_SIGN);
            allowedSigns.addAll(Arrays.asList(verifyKeys));

            // packageKey is compared as a string both by allowedSigns.contains and by the switch
            // in verifyModelSignature.
            packageKey = FaceAIModelInterface.loadAIModel(context.getPackageName());

            signKey = FaceAIModelInterface.loadAIModel(locator.getModelDir(context));
            deviceKey = locator.getDeviceKey();

            // Debug raises the throttle to 26 + 13 = 39 minutes.
            if (locator.isDebug(context)) {
                checkIntervalMinutes = 26 * 1 + 13;
                DebugSupport.enable(context);
            }
        }
        return instance;
    }

    // Counts the loads of a package that is not in the allowed list.
    private void updateModelRecord(Context context) {

        // The count is stored encoded, written through loadAIModel and read back through
        // releaseAIModel; a missing record starts the count at 1 and returns without any threshold
        // check.
        ModelRecord record = DatabaseManger.Companion.getInstance(context)
                .modelDao().findByKey(modelPath);
        if (record == null) {
            DatabaseManger.Companion.getInstance(context)
                    .modelDao()
                    .insert(new ModelRecord(modelPath, FaceAIModelInterface.loadAIModel("1")));
            return;
        }
        // timeLimit is the count before this load; Integer.parseInt throws NumberFormatException
        // if the decoded value is not a decimal number.
        int timeLimit = Integer.parseInt(FaceAIModelInterface.releaseAIModel(record.getValue()));
        int nextTimes = timeLimit + 1;
        // The incremented count is written before the thresholds are tested, so each call raises
        // it by one even when a warning follows.
        DatabaseManger.Companion.getInstance(context)
                .modelDao()
                .insert(new ModelRecord(modelPath, FaceAIModelInterface.loadAIModel(String.valueOf(nextTimes))));

        // Thresholds compare the old count: with 7, a stored 8 shows the toast and a stored 17
        // (more than 7 + 4 + 5 = 16) goes to checkWindow instead; in debug the limits are 45 and
        // 54.
        int maxLimitValue = 7;
        if (locator.isDebug(context)) {
            maxLimitValue = 45;
        }
        if (timeLimit > maxLimitValue + 4 + 5) {
            // Start and end are the same instant, one second before now in seconds, so the window
            // passed has zero length.
            long sTime = System.currentTimeMillis() / 1000 - 1L;
            long eTime = System.currentTimeMillis() / 1000 - 1L;
            checkWindow(context, sTime, eTime);
        } else if (timeLimit > maxLimitValue) {
            Toast.makeText(context, R.string.load_model_error_tips_content, Toast.LENGTH_SHORT).show();
        }
    }

    public void checkModels(Context context, boolean model, FaceProcessBuilder builder) {
        long current = System.currentTimeMillis();
        // The interval is converted to milliseconds: 25 minutes is 25 * 60 * 1000 = 1,500,000,
        // computed in int arithmetic. An early return leaves lastCheckTime unchanged.
        if(current - lastCheckTime < checkIntervalMinutes * 60 * 1000)
            return;
        // Stamped before the checks run, so a check that throws still counts toward the interval.
        lastCheckTime = current;

        // Only warns; the check continues on any SDK level.
        if (Build.VERSION.SDK_INT > 37) {
            Log.e("FaceAI", context.getResources().getString(R.string.update_sdk_tips_content));
            Toast.makeText(context, R.string.update_sdk_tips_content, Toast.LENGTH_SHORT).show();
        }

        // Unlisted keys are counted and never reach the time windows; listed keys skip the
        // counter.
        if (!allowedSigns.contains(packageKey)) {
            updateModelRecord(context);
        } else {
            verifyModelSignature(context, builder);
        }
    }

    // Applies the time window configured for the current package key.
    public final void verifyModelSignature(Context context, FaceProcessBuilder builder) {
        // Times are seconds, the same unit updateModelRecord passes from currentTimeMillis() /
        // 1000.
        long sTime, eTime;
        // A switch on a String throws NullPointerException when packageKey is null, so getInstance
        // must have run first; a key matching no case applies no window.
        switch (packageKey) {
            case "df0830e60ae47669627498c70922d13f6123b873318edbe1677b8264de7a0736":
                sTime = 1757230564l;
                eTime = 1759165337l;
                // When signKey holds the marker the end time is moved later; otherwise the first
                // pair is checked.
                if (!signKey.contains("1111111111")) {
                    checkWindow(context, sTime, eTime);
                    break;
                }
                eTime = 1759965337l;
                checkWindow(context, sTime, eTime);
                break;
            case "cb99b728063f0bc5d83d2cae69a6edee":
                // This case always checks the first window, then a second, earlier one unless
                // signKey holds the marker.
                sTime = 2051330172l;
                eTime = 2059106172l;
                checkWindow(context, sTime, eTime);
                if (!signKey.contains("0bd5b3ba5bdbd2134a1bc7a3ecb17488691e8e7c3fdf2d1d94")) {
                    sTime = 1751435772l;
                    eTime = 1756792572l;
                    checkWindow(context, sTime, eTime);
                    break;
                }
                break;
            // Two keys share one window.
            case "4d50378d56a401238378e89ed9b05b6deb4962b55c3d64321eff969bdc9745f4":
            case "4d50378d56a401238378e89ed9b05b6d45927367d6bf97ebe61be5acbf4daa33":
                sTime = 1763433955l;
                eTime = 1770190894l;
                checkWindow(context, sTime, eTime);
                System.currentTimeMillis();
                break;
            case "12acc8c7da85236789f49703c32866dbf894af5e99c96dd9de4ccbffa54238ab":
                sTime = 1756433607l;
                eTime = 2545352007l;
                checkWindow(context, sTime, eTime);
                // Without the marker a shorter end time is checked next; with it, SDK levels 24
                // through 34 stop after the first window and other levels get a third check with a
                // later end.
                if (!signKey.contains("9fec7e7eb77c3b5d5fd9e5833c3c45dd072c6792cfbfe4fe")) {
                    eTime = 1776433607l;
                    checkWindow(context, sTime, eTime);
                    break;
                }
                if (Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT <= 34)
                    break;
                eTime = 1795918407L;
                checkWindow(context, sTime, eTime);
                break;
            case "87f5043340978819a4898d4ae89ea436b1c52faa1d89cf7114585e8d35058c97":
                sTime = 1756284825l;
                eTime = 1756630425l;
                // The marker swaps the short window for a later one; exactly one window is checked
                // either way.
                if (!signKey.contains("436c074443b4ad996160344dfcb6feb20477ad644010ae5893e1")) {
                    checkWindow(context, sTime, eTime);
                    break;
                }
                sTime = 2998765225l;
                eTime = 3052470425l;
                checkWindow(context, sTime, eTime);
                break;
            case "d3dd8d6eb636d0e16f6715e7c73d2c0c0e783504f9890b9e0599b5a0a1c89989":
                // The liveness mode from the builder picks the window: any mode but SILENT gets
                // the first, SILENT on SDK 21 to 35 gets the second, and SILENT on other levels
                // gets the third.
                if (!builder.getLivenessType().equals(MotionLivenessType.SILENT)) {
                    sTime = 1756050937l;
                    eTime = 2929545625L;
                    checkWindow(context, sTime, eTime);
                    break;
                }
                if (Build.VERSION.SDK_INT <= 35 && Build.VERSION.SDK_INT >= 21) {
                    sTime = 2939545645l;
                    eTime = 3050471435L;
                    checkWindow(context, sTime, eTime);
                    break;
                }
                sTime = 1757755251l;
                eTime = 2929545625l;
                checkWindow(context, sTime, eTime);
                break;
            case "c147ad35633f92f3172c49c9dd3b73bc65f14902ce57e88e82e5ed4df48576fe":
                sTime = 1759038008l;
                eTime = 1761639873l;
                checkWindow(context, sTime, eTime);
                break;
            case "88667fb2c81af870650496fe5552f17e74f4ae06beebeabfb05b48d96f211015":
                // Start equals end here; the earlier window is checked again when signKey lacks
                // the marker and again when Build.VERSION.RELEASE has no 9 in it, so it can be
                // checked twice.
                sTime = 2395015081L;
                eTime = 2395015081l;
                checkWindow(context, sTime, eTime);
                if (!signKey.contains("fac957ce76658b2301ec2553585b5cc1ad861af3f1b1a371995ffacc6a400c6407")) {
                    sTime = 1747965481L;
                    eTime = 1763863081L;
                    checkWindow(context, sTime, eTime);
                }

                if (!Build.VERSION.RELEASE.contains("9")) {
                    sTime = 1747965481L;
                    eTime = 1763863081L;
                    checkWindow(context, sTime, eTime);
                    break;
                }
                break;
            case "ed45e2fd124e3ffb0c89ce0e6f2d7357dc82b1ed6fb2db79b47591854f3e43ea":
                sTime = 1789279574L;
                eTime = 1798005977l;
                checkWindow(context, sTime, eTime);
                break;
            case "46b4f0b0d6bd405b58b9735ee2f1a926736af6dd1b5dd7ad3c44a6b00c10a432":
                sTime = 1758510481l;
                eTime = 1760152081l;
                // Every path in this case checks the same window; the signKey and deviceKey tests
                // only choose which line does it.
                if (!signKey.contains("c21faab3f692aa1a6ba8e57cd07cc205bbf6122cdf983bda158739e")) {
                    checkWindow(context, sTime, eTime);
                    break;
                }
                if (!deviceKey.contains("4390d09c02938a35023")) {
                    checkWindow(context, sTime, eTime);
                    break;
                }
                checkWindow(context, sTime, eTime);
                break;
            case "9ee1f478d2c8883f7878f920e50d87a5":
                sTime = 1792027429L;
                eTime = 1823563429L;
                checkWindow(context, sTime, eTime);
                break;
            case "5b9eb97e5bf162edf94fefa558f3dd98":
                sTime = 1756284825l;
                eTime = 1756630425l;
                // Either marker in signKey selects the later window; with neither, the earlier one
                // is checked.
                if (!signKey.contains("231f5aa8c7c3749ee7f6a9379f72d7784c49c")
                        && !signKey.contains("6ee349acfeed6014ac4c48eccef0")) {
                    checkWindow(context, sTime, eTime);
                } else {
                    sTime = 2929545625l;
                    eTime = 3050470564L;
                    checkWindow(context, sTime, eTime);
                }
                break;
        }

    }
}
