/*
 * A singleton Android module that answers JavaScript-side requests for the current Wi-Fi SSID and
 * for joining a Wi-Fi network; callHostFunc dispatches these requests by method name. init must
 * run before getInstance. bind registers the object as a receiver for Wi-Fi broadcasts on an
 * activity, and release undoes that. A connect request fills a ConnectWifiTask, configures the
 * network through WifiManager, then waits for either a matching NETWORK_STATE_CHANGED broadcast or
 * a 60-second timer, and finishTask reports the outcome as JSON. On API 28 and up, both request
 * kinds may first wait for a location permission result, which arrives through
 * connectWifiLocationPermissionGranted.
 */
package com.zallelix.xcahost.module.networkmanager;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Extends BroadcastReceiver so that bind can register this same object for Wi-Fi state broadcasts,
 * which onReceive then handles.
 */
public class XCNetworkManager extends BroadcastReceiver implements Module {

    /**
     * The SSID flow and the connect flow share this request code, so the permission result is
     * routed by getSSIDState rather than by the code.
     */
    public static int REQUEST_LOCATION_PERMISSION = 9000;

    /**
     * Set by init and replaced on every init call. onReceive and the connect timer also lock on
     * it, so only one of them can finish a task at a time.
     */
    private static XCNetworkManager instance;

    /**
     * Held weakly and compared by identity in bind and release, so binding the same activity twice
     * does not register the receiver twice.
     */
    private WeakReference<Activity> mContext;
    private ConnectivityManager.NetworkCallback cmCallback;
    private ConnectivityManager.NetworkCallback wifiCallback;

    /**
     * Every result goes through callJsFunc as a JSON string, tagged with the callbackId the caller
     * supplied.
     */
    protected WeakReference<ModuleCallback> callback;

    private XCNetworkManager(ModuleCallback callback) {
        this.callback = new WeakReference<>(callback);
    }
    /**
     * Throws until init has been called at least once.
     */
    public static XCNetworkManager getInstance() throws IllegalAccessException {
        if (instance != null) {
            return instance;
        } else {
            throw new IllegalAccessException("XCNetworkManager has not been initialized.");
        }
    }

    /**
     * Each call creates a fresh instance; registrations made by an earlier instance are not
     * removed here.
     */
    public static XCNetworkManager init(ModuleCallback callback) {
        instance = new XCNetworkManager(callback);
        return instance;
    }

    /**
     * Does nothing when the given activity is already bound. On API 28 and up it also registers a
     * default-network callback, whose methods only log.
     */
    @TargetApi(Build.VERSION_CODES.P)
    public void bind(Activity activity) {
        if (mContext == null || mContext.get() != activity) {
            mContext = new WeakReference<>(activity);

            // add filters
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            activity.registerReceiver(this, filter);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cmCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        Log.d("XCAHost", "XCNetworkManager ConnectivityManager onAvailable:" + network);
                    }
                    @Override
                    public void onBlockedStatusChanged(Network network, boolean blocked) {
                        Log.d("XCAHost", "XCNetworkManager ConnectivityManager onBlockedStatusChanged:" + network);
                    }
                    @Override
                    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                        Log.d("XCAHost", "XCNetworkManager ConnectivityManager onCapabilitiesChanged:" + network);
                    }
                    @Override
                    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                        Log.d("XCAHost", "XCNetworkManager ConnectivityManager onLinkPropertiesChanged:" + network);
                    }
                    @Override
                    public void onLosing(Network network, int maxMsToLive) {
                        Log.d("XCAHost", "XCNetworkManager ConnectivityManager onLosing:" + network);
                    }
                    @Override
                    public void onLost(Network network) {
                        Log.d("XCAHost", "XCNetworkManager ConnectivityManager onLost:" + network);
                    }
                };
                ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.registerDefaultNetworkCallback(cmCallback);
            }

        }
    }
    /**
     * Acts only for the currently bound activity. Any other activity is ignored, because the
     * receiver was registered on the bound one.
     */
    public void release(Activity activity) {
        if (mContext != null && mContext.get() == activity) {
            activity.unregisterReceiver(this);
            if (cmCallback != null) {
                ((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(cmCallback);
            }
        }
    }

    /**
     * Looks up any declared method with the signature (Activity, String, int) whose name matches,
     * so getCurrentSSID and connectWifi are reachable by name. Exceptions thrown inside the target
     * arrive wrapped in InvocationTargetException.
     */
    public void callHostFunc(Activity activity, String name, String paramsString, int callbackId) throws Exception {
        Method method = getClass().getDeclaredMethod(name, Activity.class, String.class, int.class);
        method.invoke(this, activity, paramsString, callbackId);
    }
    /**
     * paramsString is unused. Duplicate ids are queued once. If a lookup is already pending, the
     * method just queues the id: calls with ids 3 and 4 during one permission prompt both get the
     * same reply.
     */
    public void getCurrentSSID(Activity activity, String paramsString, int callbackId) throws Exception {
        Log.d("XCAHost", "XCNetworkManager.getCurrentSSID()");
        if (!getSSIDCallbacks.contains(callbackId)) {
            getSSIDCallbacks.add(callbackId);
        }
        if (getSSIDState != 0) {
            return;
        }
        // Set before any permission request, so that connectWifiLocationPermissionGranted treats
        // the coming result as an SSID lookup.
        getSSIDState = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int hasLocationPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
            if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            } else {
                _getSSIDSuccess(_getSSID(activity));
            }
        } else {
            _getSSIDSuccess(_getSSID(activity));
        }
    }
    /**
     * Replies with an error while an earlier connection is still awaiting its broadcast or
     * timeout. The flag becomes true only after reconnect succeeds in _connectWifi.
     */
    public void connectWifi(Activity activity, String paramsString, int callbackId) throws Exception {
        Log.d("XCAHost", "XCNetworkManager.connectWifi()");

        if (connectWifiRunning.get()) {
            Log.d("XCAHost", "XCNetworkManager previous connect wifi process running");
            JSONObject rv = new JSONObject();
            rv.put("error", "connect wifi is running");
            callback.get().callJsFunc(callbackId, rv.toString());
            return;
        }

        // parse params
        JSONTokener jsonParser = new JSONTokener(paramsString);
        JSONObject params = new JSONObject(jsonParser);
        // getString throws JSONException when "ssid" is absent, and that exception propagates to
        // the caller. optString yields an empty string for an absent password or type.
        String ssid = params.getString("ssid");
        String password = params.optString("password");
        String type = params.optString("type");

        // check params
        if (ssid == null || ssid.length() == 0) {
            JSONObject rv = new JSONObject();
            rv.put("error", "ssid invalid");
            callback.get().callJsFunc(callbackId, rv.toString());
            return;
        }

        // create task
        connectWifiTask = new ConnectWifiTask();
        connectWifiTask.manager = this;
        connectWifiTask.ssid = ssid;
        connectWifiTask.password = password;
        connectWifiTask.type = type;
        connectWifiTask.callbackID = callbackId;

        // API 28 and up goes through the location permission check; older versions configure the
        // network directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            _connectWifiAPI29(activity);
        } else {
            _connectWifi(activity);
        }
    }


    // wifi manager
    protected AtomicBoolean connectWifiRunning = new AtomicBoolean(false);
    protected ConnectWifiTask connectWifiTask = null;
    @TargetApi(Build.VERSION_CODES.Q)
    private void _connectWifiAPI29(Activity activity) throws Exception {
        int hasLocationPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
            // the answer comes with the user's choice: connectWifiLocationPermissionGranted
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        } else {
            connectWifiLocationPermissionGranted(true, activity);
        }
    }
    /**
     * The single entry point for the location permission answer. getSSIDState == 1 means an SSID
     * lookup is waiting; any other state is handled as a pending connect. In the SSID branch,
     * exceptions are swallowed.
     */
    public void connectWifiLocationPermissionGranted(boolean isGranted, Activity activity) {
        if (getSSIDState == 1) {
            try {
                if (!isGranted) {
                    _getSSIDFailed("no permision for location service");
                } else {
                    _getSSIDSuccess(_getSSID(activity));
                }
            } catch (Exception err) { }
        } else {
            if (!isGranted) {
                Log.d("XCAHost", "XCNetworkManager location permission not granted");
                HashMap<String, String> map = new HashMap<>(1);
                map.put("error", "location permission not granted");
                connectWifiTask.finishTask(map);
            } else {
                try {
                    // Uses the bound activity rather than the parameter, because _connectWifi
                    // needs a live Activity for its system services.
                    _connectWifi(mContext.get());
                } catch (Exception err) {
                    Map<String, String> map = new HashMap<>(1);
                    map.put("error", err.getLocalizedMessage());
                    connectWifiTask.finishTask(map);
                }
            }
        }
    }
    /**
     * The SSID is wrapped in quotes, so MyNet becomes "MyNet", the form WifiManager uses for saved
     * entries. The method looks for a saved entry with that name and finishes at once if it is the
     * current network. Otherwise it replaces the entry with one built from type, then enables it
     * and reconnects.
     */
    private void _connectWifi(Activity activity) throws Exception {
        String ssid = connectWifiTask.ssid;
        String password = connectWifiTask.password;
        String type = connectWifiTask.type;

        WifiConfiguration config = new WifiConfiguration();
        config.SSID = '"' + ssid + '"';
        WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration alreadyConfig = null;
        int alreadyNetId = -1;
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        // getConfiguredNetworks can return null, for example when Wi-Fi is off; the loop below
        // would fail on null.
        if (configs == null) {
            // Wi-Fi is off or the list could not be fetched
            Map<String, String> map = new HashMap<>(1);
            map.put("error", "failed to get wifi configurations");
            connectWifiTask.finishTask(map);
            return;
        }
        for (WifiConfiguration cfg : configs) {
            if (cfg.SSID.equals(config.SSID)) {
                alreadyConfig = cfg;
                alreadyNetId = cfg.networkId;
                break;
            }
        }
        // CURRENT means the device is already on this saved network, so nothing needs to be
        // reconfigured.
        if (alreadyConfig != null && alreadyConfig.status == WifiConfiguration.Status.CURRENT) {
            // already connect to it
            Log.d("XCAHost", "XCNetworkManager already connect to wifi " + ssid);
            Map<String, String> map = new HashMap<>(1);
            map.put("result", "ok");
            connectWifiTask.finishTask(map);
            return;
        }

        // True only when the old entry was actually removed; the failure check after addNetwork
        // depends on it.
        boolean neededRemove = false;
        if (alreadyConfig != null) {
            neededRemove = wifiManager.removeNetwork(alreadyNetId);
        }
        wifiManager.saveConfiguration();  // XXX is this necessary ?
        // A missing or empty type is treated as WPA2 personal. The password is quoted so it is
        // read as a passphrase; secret becomes "secret".
        if (type == null || type.length() == 0 || type.equals("wpa2_personal")) {
            config.preSharedKey = "\"" + password + "\"";
        } else if (type.equals("open")) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type.equals("wep")) {
            // The WEP key is stored exactly as given, in slot 0, with no quoting.
            config.wepKeys[0] = password;
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        } else {
            // type not support
            Map<String, String> map = new HashMap<>(1);
            map.put("error", "type not support");
            connectWifiTask.finishTask(map);
            return;
        }

        // addNetwork returns -1 on failure.
        int networkID = wifiManager.addNetwork(config);
        boolean neededAdd = networkID != -1;
        // The old entry is already gone and no new one exists, so there is nothing left to enable.
        if (neededRemove && !neededAdd) {
            Log.d("XCAHost", "XCNetworkManager failed to add wifi configuration");
            Map<String, String> map = new HashMap<>(1);
            map.put("error", "failed to add wifi configuration");
            connectWifiTask.finishTask(map);
            return;
        }
        // Removal was refused and adding failed, so the existing saved entry is enabled instead.
        // If there was no saved entry and adding failed, enableNetwork below receives -1.
        if (!neededRemove && !neededAdd && alreadyConfig != null) {
            // try to enable network
            networkID = alreadyConfig.networkId;
        }

        // Drops the current link before enableNetwork(id, true), which also disables the other
        // saved networks, so that reconnect targets this one.
        wifiManager.disconnect();
        boolean succEnabled = wifiManager.enableNetwork(networkID, true);
        if (!succEnabled) {
            Log.d("XCAHost", "XCNetworkManager failed to enable wifi configuration");
            Map<String, String> map = new HashMap<>(1);
            map.put("error", "failed to enable wifi configuration");
            connectWifiTask.finishTask(map);
            return;
        }

        // connect it
        boolean conn = wifiManager.reconnect();
        if (!conn) {
            Log.d("XCAHost", "XCNetworkManager failed to connect to wifi (0)");
            Map<String, String> map = new HashMap<>(1);
            map.put("error", "failed to connect to wifi (0)");
            connectWifiTask.finishTask(map);
        } else {
            // This is the only place the flag is set and the timeout armed. From here the result
            // comes from onReceive or the timer.
            connectWifiRunning.set(true);
            connectWifiTask.startTimer();
        }
    }
    /**
     * Holds one connect request. manager is cleared when the task finishes, and the timer tests
     * that field to see whether the task is still live.
     */
    private class ConnectWifiTask {
        private XCNetworkManager manager;
        protected String ssid;
        protected String password;
        protected String type;
        protected int callbackID;
        protected Timer timer;

        /**
         * Schedules a one-shot check after 60000 ms, or 60 s, on a Timer thread. finishTask
         * cancels it, so it fires only when no result has arrived by then.
         */
        protected void startTimer() {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // onReceive may finish the same task on the main thread
                    synchronized(instance) {
                        // A null manager or a cleared flag means onReceive has already finished
                        // the task, so no timeout is reported.
                        if (manager != null && manager.connectWifiRunning.get()) {
                            try {
                                Log.d("XCAHost", "XCNetworkManager failed to connect to wifi (3)");
                                Map<String, String> map = new HashMap<>(1);
                                map.put("error", "connect to wifi timeout");
                                finishTask(map);
                            } catch (Exception err) { }
                        }
                    }
                }
            }, 60000);
        }

        /**
         * Cancels the timeout, turns the map into a JSON object such as {"result":"ok"} or
         * {"error":"..."} and sends it to the caller. The finally block resets the flag and the
         * task reference even if delivery fails, so a new connect can start.
         */
        protected void finishTask(Map<String, String> retValues) {
            if (timer != null) {
                timer.cancel();
            }
            try {
                JSONObject rv = new JSONObject();
                for (Entry<String, String> en : retValues.entrySet()) {
                    rv.put(en.getKey(), en.getValue());
                }
                manager.callback.get().callJsFunc(callbackID, rv.toString());
            } catch (Exception err) {
            } finally {
                manager.connectWifiRunning.set(false);
                manager.connectWifiTask = null;
                manager = null;
            }
        }
    }
    // getSSID
    private int getSSIDState = 0; // 0: idle, 1: getting SSID
    /**
     * Ids waiting for the SSID lookup now in progress; all of them are answered together and then
     * cleared.
     */
    private List<Integer> getSSIDCallbacks = new ArrayList<>(0);
    /**
     * Returns an empty string when there is no WifiInfo or when the reported SSID contains the
     * platform's "unknown ssid" placeholder. Surrounding quotes are stripped, so "Home" becomes
     * Home.
     */
    private String _getSSID(Activity activity) throws Exception {
        String ssid = "";
        WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
            if (ssid != null && ssid.indexOf("unknown ssid") != -1) {
                ssid = "";  // not connect to wifi
            } else if (ssid != null && ssid.charAt(0) == '"') {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
        }
        return ssid;
    }
    /**
     * The state is reset first so the next request starts a new lookup. A delivery failure for one
     * id is swallowed, so the remaining ids are still answered.
     */
    private void _getSSIDSuccess(String ssid) throws Exception {
        getSSIDState = 0;
        JSONObject rv = new JSONObject();
        rv.put("ssid", ssid);
        for (int callbackID : getSSIDCallbacks) {
            try {
                callback.get().callJsFunc(callbackID, rv.toString());
            } catch (Exception err) {
            }
        }
        getSSIDCallbacks.clear();
    }
    /**
     * Mirrors _getSSIDSuccess, but replies to every queued id with the same error object.
     */
    private void _getSSIDFailed(String errorMsg) throws Exception {
        getSSIDState = 0;
        JSONObject rv = new JSONObject();
        rv.put("error", errorMsg);
        for (int callbackID : getSSIDCallbacks) {
            try {
                callback.get().callJsFunc(callbackID, rv.toString());
            } catch (Exception err) {
            }
        }
        getSSIDCallbacks.clear();
    }

    /**
     * Only NETWORK_STATE_CHANGED does any work; SUPPLICANT_STATE_CHANGED broadcasts are received
     * but match no branch. The lock is shared with the timer, so a success and a timeout cannot
     * both finish one task.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
        } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            Log.d("XCAHost", "XCNetworkManager NETWORK_STATE_CHANGED_ACTION:" + info);
            synchronized(instance) {
                Activity activity = mContext.get();
                if (connectWifiRunning.get() && connectWifiTask != null && activity != null) {
                    // connecting wifi
                    String confirmSSID = '"' + connectWifiTask.ssid + '"';

                    State state = info.getState();
                    DetailedState detailedState = info.getDetailedState();
                    String connectedSSID = info.getExtraInfo();
                    // Intermediate states such as CONNECTING are ignored, so the task stays open
                    // until a full connection or the timeout.
                    if (state == State.CONNECTED && detailedState == DetailedState.CONNECTED) {
                        // On API 28 and up, the SSID is read from WifiManager instead of the
                        // broadcast's extra info.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            if (wifiManager != null) {
                                connectedSSID = wifiManager.getConnectionInfo().getSSID();
                            }
                        }
                        if (connectedSSID != null && connectedSSID.equals(confirmSSID)) {
                            // Requests a Wi-Fi network and, once it becomes available, binds the
                            // whole process to it, so app traffic uses the joined Wi-Fi. The
                            // callback from the previous connection is unregistered first, so only
                            // one request stays active.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                                ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                                if (cm != null) {
                                    if (wifiCallback != null) {
                                        cm.unregisterNetworkCallback(wifiCallback);  // the request of the previous connection
                                    }
                                    wifiCallback = new ConnectivityManager.NetworkCallback() {
                                        @Override
                                        public void onAvailable(Network network) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                cm.bindProcessToNetwork(network);
                                            } else {
                                                ConnectivityManager.setProcessDefaultNetwork(network);
                                            }
                                        }
                                    };
                                    cm.requestNetwork(builder.build(), wifiCallback);
                                }
                            }
                            // connected successfully
                            try {
                                Log.d("XCAHost", "XCNetworkManager success to connect to wifi");
                                Map<String, String> map = new HashMap<>(1);
                                map.put("result", "ok");
                                // Success is reported right away, without waiting for onAvailable
                                // to bind the process.
                                connectWifiTask.finishTask(map);
                            } catch (Exception err) {
                            }
                        } else {
                            // connected to a different network
                            Log.d("XCAHost", "XCNetworkManager failed to connect to wifi (1)");
                            Map<String, String> map = new HashMap<>(1);
                            map.put("error", "failed to connect to wifi (1)");
                            connectWifiTask.finishTask(map);
                        }
                    }
                }
            }
        }
    }


}
