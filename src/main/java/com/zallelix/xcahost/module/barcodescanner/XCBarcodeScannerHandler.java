/*
 * Connects JavaScript calls to a barcode scanner activity and sends replies back as JSON strings
 * through the shared ModuleCallback. callHostFunc looks up showScanner or supportScanner by
 * reflection. showScanner checks for a camera and camera permission, starts the scanner unless one
 * is already running, and records the completion ID. The host must forward onActivityResult so
 * every recorded ID gets the result and the list is emptied. init must run before getInstance.
 */
package com.zallelix.xcahost.module.barcodescanner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.zallelix.xcahost.R;
import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class XCBarcodeScannerHandler implements Module {

    /**
     * Request code used for startActivityForResult; onActivityResult ignores returned intents that
     * carry any other code.
     */
    public static final int REQUEST_CODE = 2000;

    /**
     * Extra keys shared with the scanner activity: TEXT carries the "text" JSON object as a
     * string, FORMAT the format string, AUTOCLOSE a boolean, and RESULT is read back from the
     * returned intent.
     */
    public static final String PARAM_TEXT = "TEXT";
    public static final  String PARAM_FORMAT = "FORMAT";
    public static final  String PARAM_AUTOCLOSE = "AUTOCLOSE";

    public static final  String PARAM_RESULT = "RESULT";

    /**
     * Request code for the runtime camera prompt; nothing in this class reacts to the grant, so
     * the JavaScript side must call showScanner again afterwards.
     */
    private static int PERMISSIONS_REQUEST_CAMERA = 101;

    private static XCBarcodeScannerHandler instance;

    /**
     * get() returns null once the referenced callback has been collected.
     */
    private WeakReference<ModuleCallback> callback;
    /**
     * Completion IDs waiting on the current scan; one scan can answer several callers.
     */
    private List<Integer> callbackIDs = new ArrayList<>(1);
    /**
     * Set when the scanner is launched and cleared in onActivityResult, so overlapping calls share
     * one activity.
     */
    private boolean activityRunning = false;

    private XCBarcodeScannerHandler(ModuleCallback callback) {
        this.callback = new WeakReference<>(callback);
    }

    public static XCBarcodeScannerHandler getInstance() {
        if (instance == null) throw new NullPointerException("InAppPurchaseHandler did not initialized yet");
        return instance;
    }

    /**
     * Replaces any previous instance, discarding its waiting IDs and running flag.
     */
    public static XCBarcodeScannerHandler init(ModuleCallback callback) {
        instance = new XCBarcodeScannerHandler(callback);
        return instance;
    }

    @Override
    public void callHostFunc(Activity act, String functionName, String data, int completionID) throws Exception {
        // Needs an exact (Activity, String, int) signature, e.g. "showScanner"; an unknown name
        // throws NoSuchMethodException, and exceptions from the target arrive wrapped in
        // InvocationTargetException.
        Method method = this.getClass().getDeclaredMethod(functionName, Activity.class, String.class, int.class);
        method.invoke(this, act, data, completionID);
    }

    public void showScanner(Activity act, String data, int completionID) throws Exception {
        if (!act.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            // no camera on this device
            JSONObject result = new JSONObject();
            result.put("error", "no camera");
            callback.get().callJsFunc(completionID, result.toString());
            return;
        }

        if(!checkCameraPermission(act)) {
            JSONObject result = new JSONObject();
            result.put("error", "no camera permission");
            callback.get().callJsFunc(completionID, result.toString());
            return;
        }

        // While a scan runs, this call's parameters are ignored and its ID only joins the waiting
        // list.
        if (!activityRunning) {
            // prepare parameters
            boolean autoClose = true;
            JSONObject textObject = null;
            String format = null;
            // A JSONException stops parsing at that key, keeping the defaults and anything read
            // earlier; {"autoClose":false,"text":5} gives autoClose false, no text and no format.
            try {
                if (data != null) {
                    JSONObject params = new JSONObject(data);
                    if (params.has("autoClose")) {
                        autoClose = params.getBoolean("autoClose");
                    }
                    if (params.has("text")) {
                        textObject = params.getJSONObject("text");
                    }
                    if (params.has("format")) {
                        format = params.getString("format");
                    }
                }
            } catch (JSONException e) {
                // ignore
            }
            Intent intent = new Intent(act, BarcodeScanner.class);
            intent.putExtra(PARAM_AUTOCLOSE, autoClose);
            if (textObject != null) {
                intent.putExtra(PARAM_TEXT, textObject.toString());
            }
            if (format != null) {
                intent.putExtra(PARAM_FORMAT, format);
            }

            // start scanner activity
            act.startActivityForResult(intent, REQUEST_CODE);
            activityRunning = true;
        }

        // always add call back id
        if (!callbackIDs.contains(completionID)) {
            callbackIDs.add(completionID);
        }
    }

    /**
     * Replies {"value":true} or {"value":false} from the hardware feature alone; permission is not
     * checked.
     */
    public void supportScanner(Activity act, String data, int completionID) throws Exception {
        boolean result = act.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
        JSONObject json = new JSONObject();
        json.put("value", result);
        callback.get().callJsFunc(completionID, json.toString());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        // Cleared for every forwarded result, even a null intent or another request code, so a
        // later showScanner can launch again.
        activityRunning = false;
        // With a null intent the waiting IDs stay queued and are answered by the next scan result
        // instead.
        if (intent != null && requestCode == REQUEST_CODE) {
            String result = intent.getStringExtra(PARAM_RESULT);
            JSONObject json = new JSONObject();
            // Any other result code leaves json empty, so callers receive "{}"; a null RESULT
            // extra with RESULT_OK also yields "{}" because put with null removes the key.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    try {
                        json.put("value", result);
                    } catch (JSONException e) {
                        Log.e("XCHost", e.getMessage());
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    try {
                        json.put("error", "aborted");
                    } catch (JSONException e) {
                        Log.e("XCHost", e.getMessage());
                    }
                    break;
            }
            // call JavaScript function
            for (Integer callbackID : callbackIDs) {
                callback.get().callJsFunc(callbackID, json.toString());
            }
            callbackIDs.clear();
        }
    }

    /**
     * checks camera permission and asks for it if it is missing
     * @return true if has permission
     */
    private boolean checkCameraPermission(final Activity act) {
        // Returns false right after showing the dialog or prompt, so showScanner reports "no
        // camera permission" before the user answers.
        if(ContextCompat.checkSelfPermission(act, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the dialog's button opens this app's system settings page
            // instead of prompting again.
            if(ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.CAMERA)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                builder.setMessage(R.string.camera_permission).setTitle("");
                builder.setPositiveButton(R.string.barcode_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", act.getPackageName(), null);
                        intent.setData(uri);
                        act.startActivity(intent);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                // ask for permission
                ActivityCompat.requestPermissions(act, new String[]{ Manifest.permission.CAMERA }, PERMISSIONS_REQUEST_CAMERA);
            }
            // not granted yet
            return false;
        }
        // camera access granted
        return true;
    }
}
