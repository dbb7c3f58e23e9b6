/*
 * Hosts a WebView page and routes its calls to native modules. Each call from the page names a
 * module key, a function, JSON data and a completionID. The call is moved to the UI thread and
 * looked up in the modules map filled in onCreate. It is answered through callJsFunc, either by
 * the module or, when an exception is thrown, with an error object. Activity results go to the
 * barcode module and permission results to the network module.
 */
package com.zallelix.xcahost;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.module.barcodescanner.XCBarcodeScannerHandler;
import com.zallelix.xcahost.module.networkmanager.XCNetworkManager;
import com.zallelix.xcahost.module.system.SystemHandler;
import com.zallelix.xcahost.module.system.SystemHandlerListener;
import com.zallelix.xcahost.module.tcpsocket.XCTcpSocketHandler;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends Activity implements ModuleCallback, SystemHandlerListener {

    /**
     * Keys are the module names the page passes; any other name answers an unknown-module error.
     */
    private final Map<String, Module> modules = new HashMap<>();
    private XCNetworkManager networkManager;
    private XCTcpSocketHandler tcpSocketHandler;

    private WebView webView;
    private View startScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);
        startScreen = findViewById(R.id.start_screen);

        SystemHandler systemHandler = SystemHandler.init(this);
        systemHandler.setModuleCallback(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Diagonal in inches: 1080 px / 400 dpi = 2.7 and 1920 px / 400 dpi = 4.8, so hypot gives
        // about 5.51.
        systemHandler.setScreenInchSize(Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi));
        networkManager = XCNetworkManager.init(this);
        // After init and bind the manager is a registered receiver for Wi-Fi network state
        // broadcasts; onDestroy releases it.
        networkManager.bind(this);
        tcpSocketHandler = XCTcpSocketHandler.init(this);

        modules.put("system", systemHandler);
        modules.put("networkmanager", networkManager);
        modules.put("tcpsocket", tcpSocketHandler);
        modules.put("barcodescanner", XCBarcodeScannerHandler.init(this));

        webView.getSettings().setJavaScriptEnabled(true);
        // The interface is added before loadUrl so the page sees XCAHost from its first load.
        webView.addJavascriptInterface(this, "XCAHost");
        webView.loadUrl("file:///android_asset/index.html");
    }

    /**
     * Called by the page as XCAHost.callHostFunc(module, function, data, completionID). The module
     * runs on the UI thread; what it throws answers {"error": message} to the completionID.
     */
    @JavascriptInterface
    public void callHostFunc(final String module, final String function, final String data, final int completionID) {
        // JavaScript interface calls arrive off the UI thread, so the module call is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Module target = modules.get(module);
                    if (target == null) {
                        throw new IllegalArgumentException("unknown module " + module);
                    }
                    target.callHostFunc(MainActivity.this, function, data, completionID);
                } catch (Exception e) {
                    // A reflective call's wrapper is unwrapped so the page sees the module's own
                    // message; a null message falls back to toString.
                    Throwable error = e instanceof InvocationTargetException ? e.getCause() : e;
                    String message = error.getMessage() != null ? error.getMessage() : error.toString();
                    callJsFunc(completionID, "{\"error\":" + JSONObject.quote(message) + "}");
                }
            }
        });
    }

    @Override
    public void callJsFunc(final int completionID, final String result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // JSONObject.quote turns the result into a JS string literal, so the page gets
                // text to parse: {"a":1} arrives as "{\"a\":1}".
                webView.evaluateJavascript("callJsFunc(" + completionID + ", " + JSONObject.quote(result) + ")", null);
            }
        });
    }

    @Override
    public void hideStartscreen() {
        startScreen.setVisibility(View.GONE);
    }

    @Override
    public void refreshWebView() {
        webView.reload();
    }

    @Override
    public void setRotation(boolean enable) {
        if (enable) {
            // Enabled rotation is free when the system module allows landscape and sensor-free
            // otherwise; disabled locks the current orientation.
            setRequestedOrientation(SystemHandler.getInstance().isAllowLandscpae()
                    ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded, whatever its request code.
        XCBarcodeScannerHandler.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == XCNetworkManager.REQUEST_LOCATION_PERMISSION) {
            // An empty result array, as after an interrupted request, counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            networkManager.connectWifiLocationPermissionGranted(granted, this);
        }
    }

    @Override
    protected void onDestroy() {
        networkManager.release(this);
        tcpSocketHandler.destroyAll();
        super.onDestroy();
    }
}
