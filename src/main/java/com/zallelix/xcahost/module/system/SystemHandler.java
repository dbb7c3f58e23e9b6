/*
 * Exposes device and app actions to a caller that names an action as a string: the start screen,
 * looping music from assets, exit, keep-awake, opening other apps or URIs, orientation, vibration,
 * click sound, Wi-Fi binding and the Wi-Fi IP. callHostFunc uses reflection to find a method
 * declared in this class with that name and an (Activity, String, int) signature, and invokes it,
 * so action names are exactly these method names. Arguments arrive as a JSON object string. Where
 * an action sends a result, it goes back through the weakly held ModuleCallback under the given
 * callback ID. init creates the single shared instance and getInstance returns it;
 * setModuleCallback must run before the Wi-Fi and IP actions, which report through that callback.
 */
package com.zallelix.xcahost.module.system;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.view.WindowManager;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SystemHandler implements Module {
    /**
     * Set by init; getInstance throws until init has run, and a later init replaces it.
     */
    private static SystemHandler instance = null;

    /**
     * Starts true; only setAllowLandcapeOnPhone changes it.
     */
    private boolean allowLandscape = true;
    /**
     * Screen diagonal in inches from setScreenInchSize; it stays 0 until set, which lets the
     * 6-inch check in setAllowLandcapeOnPhone pass.
     */
    private double screenInchSize;
    /**
     * Created lazily by setKeepAlive and set back to null after release, so a later keep-alive
     * request builds a fresh lock.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * One player reused across play calls and reset before each new track, so at most one track
     * plays at a time.
     */
    private MediaPlayer mediaPlayer = null;

    /**
     * Held weakly so this handler does not keep the callback reachable; the actions that send
     * results read it through get().
     */
    private WeakReference<ModuleCallback> callback;
    private SystemHandlerListener listener;

    private SystemHandler(SystemHandlerListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces any previous instance, so the listener passed last wins.
     */
    public static SystemHandler init(SystemHandlerListener listener) {
        instance = new SystemHandler(listener);
        return instance;
    }

    public static SystemHandler getInstance() {
        // Throws NullPointerException instead of returning null when init has not been called.
        if (instance == null) throw new NullPointerException("SystemHandler did not initialized");
        return instance;
    }

    public void setModuleCallback(ModuleCallback callback) {
        this.callback = new WeakReference<>(callback);
    }

    @Override
    public void callHostFunc(Activity activity, String action, String args, int callbackID) throws Exception {
        // An unknown name throws NoSuchMethodException, and an exception thrown inside an action
        // reaches the caller wrapped in InvocationTargetException.
        getClass().getDeclaredMethod(action, Activity.class, String.class, int.class).invoke(this, activity, args, callbackID);
    }

    public void setScreenInchSize(double size) {
        this.screenInchSize = size;
    }

    /**
     * Reports the flag last set by setAllowLandcapeOnPhone, true until then.
     */
    public boolean isAllowLandscpae() {
        return allowLandscape;
    }


    @SuppressWarnings("unused")
    public void hideStartscreen(Activity activity, String args, int callbackID) throws Exception {
        // With no listener the call does nothing.
        if (listener != null) listener.hideStartscreen();
    }

    @SuppressWarnings("unused")
    public void play(Activity activity, String args, int callbackID) throws Exception {
        JSONTokener jsonTokener = new JSONTokener(args);
        JSONObject jsonObject = new JSONObject(jsonTokener);

        // The music value names a file in the app's assets; without that key nothing happens.
        if (jsonObject.has("music")) {
            Log.d("XCAHost", jsonObject.getString("music"));
            // The first call creates the player; later calls reset it so a new data source can be
            // set, which stops the previous track.
            if (mediaPlayer == null)
                mediaPlayer = new MediaPlayer();
            else
                mediaPlayer.reset();
            // openFd gives a descriptor into the APK plus an offset and length, which is why all
            // three go to setDataSource; it throws if the asset cannot be opened.
            AssetFileDescriptor afd = activity.getAssets().openFd(jsonObject.getString("music"));
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // prepare is synchronous and blocks the calling thread until the track can start.
            // Playback then loops at full volume until the next play call.
            mediaPlayer.prepare();
            mediaPlayer.setVolume(1.0f, 1.0f);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
    }

    @SuppressWarnings("unused")
    public void refreshWebView(Activity activity, String args, int callbackID) {
        if (listener != null)
            listener.refreshWebView();
    }

    @SuppressWarnings("unused")
    public void exit(Activity activity, String args, int callbackID) {
        try {
            // Any exception from finish is ignored, so System.exit always runs and ends the
            // process.
            activity.finish();
        } catch (Exception e) {
        }
        System.exit(0);
    }

    @SuppressWarnings("unused")
    public void setKeepAlive(final Activity activity, String args, int callbackID) throws Exception {
        Log.d("XCAHost", "setKeepAlive");
        JSONTokener jsonTokener = new JSONTokener(args);
        JSONObject jsonObject = new JSONObject(jsonTokener);

        // Accepts value either as text such as "true" or as a JSON boolean.
        if (jsonObject.has("value")) {
            boolean alive;
            try {
                // parseBoolean gives true only for the text true, in any case, so any other text
                // means false; getBoolean is the fallback if getString throws.
                alive = Boolean.parseBoolean(jsonObject.getString("value"));
            } catch (JSONException e) {
                alive = jsonObject.getBoolean("value");
            }
            final boolean keepAlive = alive;
            // The window change is posted to the UI thread, and keepAlive is copied into a final
            // local so the anonymous Runnable can read it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (keepAlive) {
                        // The window flag keeps the display on, and the partial wake lock also
                        // keeps the CPU running.
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        if (wakeLock == null) {
                            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XCAHost:PartialWakeLock");
                        }
                        // Skips acquire when the lock is already held, so repeated true calls do
                        // not stack. The lock ends by itself after one hour (3,600,000 ms).
                        if (!wakeLock.isHeld())
                            wakeLock.acquire(60 * 60 * 1000L /*1 hour*/);
                    } else {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        // Releases only a held lock, and nulls the field so the next true call
                        // creates a new one.
                        if (wakeLock != null && wakeLock.isHeld()) {
                            wakeLock.release();
                            wakeLock = null;
                        }
                    }
                }
            });
        }
    }

    @SuppressWarnings("unused")
    public void startApp(Activity activity, String args, int callbackID) throws Exception {
        Log.d("XCAHost", "startApp");
        JSONTokener jsonTokener = new JSONTokener(args);
        JSONObject jsonObject = new JSONObject(jsonTokener);

        // A value containing :// is parsed as a URI and opened with ACTION_VIEW. Any other
        // non-empty value is taken as a package name and launched.
        if (jsonObject.has("scheme")) {
            String scheme = jsonObject.getString("scheme");
            if (scheme != null && scheme.length() > 0) {
                if (scheme.contains("://")) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(scheme));
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.d("XCAHost", "can not find activity for " + scheme, e);
                    }
                } else {
                    try {
                        // getLaunchIntentForPackage returns null for a package that is not
                        // installed or has no launch activity; any exception from starting it is
                        // caught and only logged.
                        activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage(scheme));
                    } catch (Exception e) {
                        Log.d("XCAHost", "can not launch app for " + scheme, e);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unused")
    public void setAllowLandcapeOnPhone(final Activity activity, String args, int callbackID) throws Exception {
        Log.d("XCAHost", "setAllowLandcapeOnPhone");
        JSONTokener jsonTokener = new JSONTokener(args);
        JSONObject jsonObject = new JSONObject(jsonTokener);

        // ACCELEROMETER_ROTATION is 1 when the system auto-rotate switch is on; -1 is the default
        // used when the setting cannot be read.
        int rotate = Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1);
        Log.d("XCDEBUG", "auto rotate setting:" + rotate);
        if (jsonObject.has("value")) {
            boolean allowLand = jsonObject.getBoolean("value");
            // The request takes effect only when auto-rotate is on, the value differs from the
            // current flag, and the size is at most 6 inches (or never set, so 0). Example: rotate
            // 1, flag true, value false and size 5.5 store false and lock orientation. Otherwise
            // nothing changes.
            if (rotate == 1 && allowLand != allowLandscape && screenInchSize <= 6) {
                allowLandscape = allowLand;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // SCREEN_ORIENTATION_USER follows the user's rotation preference. NOSENSOR
                        // ignores the sensor, so the screen stays in the device's natural
                        // orientation.
                        activity.setRequestedOrientation(allowLandscape ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    }
                });
            }
        }
    }

    @SuppressWarnings("unused")
    public void enableRotation(Activity activity, String args, int callbackID) throws Exception {
        Log.d("XCAHost", "enableRotation");
        JSONTokener jsonTokener = new JSONTokener(args);
        JSONObject jsonObject = new JSONObject(jsonTokener);

        if (jsonObject.has("value")) {
            boolean enableRotation = jsonObject.getBoolean("value");
            // Hands the flag to the listener, which decides how rotation is applied.
            listener.setRotation(enableRotation);
        }
    }

    @SuppressWarnings("unused")
    public void vibrate(Activity activity, String args, int callbackID) {
        Log.d("XCAHost", "vibrate");
        try {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Fixed 50 ms pulse; the arguments are ignored.
                vibrator.vibrate(50);
            }
        } catch (Exception e) {
            Log.e("XCERROR", e.getMessage());
        }
    }

    @SuppressWarnings("unused")
    public void playClickSound(Activity activity, String args, int callbackID) {
        try {
            AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            // Plays a key click at half volume; the arguments are ignored and any failure is only
            // logged.
            audio.playSoundEffect(AudioManager.FX_KEY_CLICK, 0.5f);
        } catch (Exception e) {
            Log.e("XCERROR", e.getMessage());
        }
    }

    @SuppressWarnings("unused")
    public void loadUrl(Activity activity, String args, int callbackID) throws Exception {
        Log.d("XCAHost", "loadUrl");

        JSONTokener jsonTokener = new JSONTokener(args);
        JSONObject jsonObject = new JSONObject(jsonTokener);
        // The URL goes to whatever app handles ACTION_VIEW; if none can, the exception is only
        // printed.
        if (jsonObject.has("url")) {
            String url = jsonObject.getString("url");
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (activity == null) return;
                activity.startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the system for a Wi-Fi network and, once one is available, binds the whole process to
     * it, so sockets opened afterwards use Wi-Fi even when another network is the default. The
     * callback ID receives {} on success or an object with an error field.
     */
    public void bindToWifi(Activity activity, String args, final int callbackID) throws Exception {
        Log.d("XCAHost", "bindToWifi");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // The callback unregisters itself in finally after its first onAvailable, so binding
            // happens once per call. If no Wi-Fi network ever becomes available, this callback ID
            // gets no reply.
            manager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // From API 23 the binding uses bindProcessToNetwork; older versions
                            // use the static setProcessDefaultNetwork. Both affect sockets the
                            // process opens afterwards.
                            manager.bindProcessToNetwork(network);
                        } else {
                            // 6.0以下版本
                            ConnectivityManager.setProcessDefaultNetwork(network);
                        }
                        callback.get().callJsFunc(callbackID, "{}");
                    } catch (Exception e) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("error", "do not support bind to wifi");
                            callback.get().callJsFunc(callbackID, jsonObject.toString());
                        } catch (JSONException ex) {

                        }
                    } finally {
                        manager.unregisterNetworkCallback(this);
                    }
                }
            });
        } else {
            // Before API 21 there is no NetworkRequest, so the error is reported at once.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("error", "do not support bind to wifi");
            callback.get().callJsFunc(callbackID, jsonObject.toString());
        }
    }

    /**
     * Passing null clears the process binding, so traffic follows the system default network
     * again. Below API 21 nothing is changed, but success is still reported.
     */
    public void unbindFromWifi(Activity activity, String args, final int callbackID) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            manager.bindProcessToNetwork(null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 5.0 ~ 5.1
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
        callback.get().callJsFunc(callbackID, "{}");
    }

    @SuppressWarnings("unused")
    public void getIP(Activity activity, String args, int callbackID) throws Exception {
        // getIpAddress returns the address as a little-endian int, which formatIpAddress turns
        // into dotted form. With no Wi-Fi connection the int is 0 and the reply is 0.0.0.0.
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        String ip = Formatter.formatIpAddress(ipAddress);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ip", ip);
        callback.get().callJsFunc(callbackID, jsonObject.toString());
    }
}
