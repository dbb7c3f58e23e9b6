/*
 * Runs MainActivity in Robolectric and checks startup and the system module's functions end to
 * end. Each test calls through the XCAHost bridge via Page, which then runs the main looper. It
 * then reads the answer the activity sent back for that completionID. Device services are
 * Robolectric shadows, so each test sets up the device conditions it needs before calling.
 */
package com.zallelix.xcahost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.zallelix.xcahost.module.barcodescanner.XCBarcodeScannerHandler;
import com.zallelix.xcahost.module.networkmanager.XCNetworkManager;
import com.zallelix.xcahost.module.system.SystemHandler;
import com.zallelix.xcahost.module.tcpsocket.XCTcpSocketHandler;

import java.net.InetAddress;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Page page = new Page();

    @Test
    public void startShowsThePageUnderTheStartScreenWithAllModules() throws Exception {
        // Startup loads the bundled page with JavaScript on and leaves the start screen up until
        // the page hides it.
        assertEquals("file:///android_asset/index.html", shadowOf(page.webView).getLastLoadedUrl());
        assertTrue(page.webView.getSettings().getJavaScriptEnabled());
        assertEquals(View.VISIBLE, page.activity.findViewById(R.id.start_screen).getVisibility());
        assertNotNull(SystemHandler.getInstance());
        assertNotNull(XCTcpSocketHandler.getInstance());
        assertNotNull(XCBarcodeScannerHandler.getInstance());
        // The network manager is the registered receiver for Wi-Fi network state broadcasts.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)));
        assertEquals(XCNetworkManager.getInstance(), shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)).get(0));
    }

    @Test
    public void anUnknownFunctionOrAThrownErrorAnswersItsMessage() throws Exception {
        // An unknown function and a module exception both come back as an error message naming
        // what failed.
        page.call("system", "noSuchFunction", "{}", 1);
        assertTrue(page.answer(1).getString("error").contains("noSuchFunction"));
        // A missing asset makes play throw, and its message names the file.
        page.call("system", "play", "{\"music\": \"missing.mp3\"}", 2);
        assertTrue(page.answer(2).getString("error").contains("missing.mp3"));
    }

    @Test
    public void hideStartscreenFromThePagesThreadRunsOnTheUiThread() throws Exception {
        MainActivity bridge = (MainActivity) shadowOf(page.webView).getJavascriptInterface("XCAHost");
        // Calls the bridge from a thread of its own, as the WebView does; the start screen must
        // stay until the main looper runs the posted call.
        Thread javaScript = new Thread(() -> bridge.callHostFunc("system", "hideStartscreen", "{}", 1));
        javaScript.start();
        javaScript.join(10000);
        assertEquals(View.VISIBLE, page.activity.findViewById(R.id.start_screen).getVisibility());
        page.idle();
        assertEquals(View.GONE, page.activity.findViewById(R.id.start_screen).getVisibility());
    }

    @Test
    public void playLoopsTheAssetAndPlayingAgainRestartsIt() {
        // Every media source reports a 1000 ms duration with no preparation delay, so the shadow
        // player can prepare the asset.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        page.call("system", "play", "{\"music\": \"index.html\"}", 1);
        MediaPlayer player = ReflectionHelpers.getField(SystemHandler.getInstance(), "mediaPlayer");
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // With invalid-state emulation on, the second play must still give no error answer and
        // leave the player playing.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        page.call("system", "play", "{\"music\": \"index.html\"}", 2);
        // A successful play sends no answer at all.
        assertEquals(0, page.answers(2).size());
        assertTrue(player.isPlaying());
    }

    @Test
    public void refreshWebViewReloadsThePage() {
        page.call("system", "refreshWebView", "{}", 1);
        assertEquals(1, shadowOf(page.webView).getReloadInvocations());
    }

    @Test
    public void exitFinishesTheActivityAndEndsTheProcess() {
        // System.exit would end the test JVM; this manager lets every other check pass and turns
        // exit into a SecurityException instead.
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(noExit);
        try {
            page.call("system", "exit", "{}", 1);
        } finally {
            System.setSecurityManager(null);
        }
        // exit finishes the activity first, and the exception from exit(0) becomes the call's
        // error answer through callHostFunc's catch.
        assertTrue(page.activity.isFinishing());
        assertEquals("exit 0", page.answer(1).optString("error"));
    }

    @Test
    public void setKeepAliveHoldsTheScreenAndAWakeLockThenReleasesBoth() {
        page.call("system", "setKeepAlive", "{\"value\": true}", 1);
        assertTrue((page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // Turning off works with the string "false" as well as a boolean.
        page.call("system", "setKeepAlive", "{\"value\": \"false\"}", 2);
        assertEquals(0, page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void startAppOpensASchemeOrLaunchesAPackage() {
        // A URI value opens an ACTION_VIEW intent carrying it.
        page.call("system", "startApp", "{\"scheme\": \"x://open\"}", 1);
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("x://open", view.getDataString());

        // A package with a MAIN/LAUNCHER activity, so the package manager has something to launch
        // for that name.
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Main");
        shadowOf(page.activity.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(page.activity.getPackageManager()).addIntentFilterForActivity(other, launcher);
        page.call("system", "startApp", "{\"scheme\": \"com.example.other\"}", 2);
        assertEquals(other, shadowOf(page.activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void landscapeOnPhoneAndRotationFollowTheAutoRotateSetting() {
        // With system auto-rotate off, the module reports landscape allowed even after being told
        // false.
        Settings.System.putInt(page.activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        page.call("system", "setAllowLandcapeOnPhone", "{\"value\": false}", 1);
        assertTrue(SystemHandler.getInstance().isAllowLandscpae());

        Settings.System.putInt(page.activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        page.call("system", "setAllowLandcapeOnPhone", "{\"value\": false}", 2);
        // With auto-rotate on and landscape not allowed, orientation is NOSENSOR. enableRotation
        // false then locks it and true restores NOSENSOR. Allowing landscape switches to USER,
        // matching setRotation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, page.activity.getRequestedOrientation());
        page.call("system", "enableRotation", "{\"value\": false}", 3);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, page.activity.getRequestedOrientation());
        page.call("system", "enableRotation", "{\"value\": true}", 4);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, page.activity.getRequestedOrientation());
        page.call("system", "setAllowLandcapeOnPhone", "{\"value\": true}", 5);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, page.activity.getRequestedOrientation());
    }

    @Test
    public void vibrateVibrates50Milliseconds() {
        page.call("system", "vibrate", "{}", 1);
        // The vibration lasts 50 ms when no data is given.
        assertEquals(50, shadowOf((android.os.Vibrator) page.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void playClickSoundPlaysTheKeyClick() {
        // The effects list is static and shared by tests, so it is cleared first.
        Page.RecordingAudioManager.effects.clear();
        page.call("system", "playClickSound", "{}", 1);
        assertEquals(AudioManager.FX_KEY_CLICK, (int) Page.RecordingAudioManager.effects.get(0));
    }

    @Test
    public void loadUrlOpensTheUrl() {
        // The URL is opened through an ACTION_VIEW activity intent carrying it unchanged.
        page.call("system", "loadUrl", "{\"url\": \"https://example.com/help\"}", 1);
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/help", view.getDataString());
    }

    @Test
    public void bindToWifiBindsTheProcessAndUnbindReleasesIt() {
        ConnectivityManager manager = (ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        page.call("system", "bindToWifi", "{}", 1);
        Network wifi = ShadowNetwork.newInstance(7);
        // Only callbacks whose class is SystemHandler or nested in it get the network; other
        // callbacks registered with the manager are skipped.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks().toArray(new ConnectivityManager.NetworkCallback[0])) {
            if (callback.getClass().getName().startsWith(SystemHandler.class.getName())) callback.onAvailable(wifi);
        }
        // The looper is run so any work the callback posted is done before the binding and the
        // empty answer are checked.
        page.idle();
        assertEquals(wifi, manager.getBoundNetworkForProcess());
        assertEquals("{}", page.answer(1).toString());

        // Unbinding clears the process binding and answers with an empty object.
        page.call("system", "unbindFromWifi", "{}", 2);
        assertNull(manager.getBoundNetworkForProcess());
        assertEquals("{}", page.answer(2).toString());
    }

    @Test
    public void getIPAnswersTheWifiAddress() throws Exception {
        WifiManager wifiManager = (WifiManager) page.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The Wi-Fi info carries this address, which getIP answers as dotted text.
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, 0, 2, 10}));
        shadowOf(wifiManager).setConnectionInfo(info);
        page.call("system", "getIP", "{}", 1);
        assertEquals("192.0.2.10", page.answer(1).getString("ip"));
    }
}
