/*
 * Drives the "networkmanager" module through Page under Robolectric, with shadows standing in for
 * the Wi‑Fi connection and the location-permission dialog. Each test starts joined to "HomeNet",
 * issues calls under completion IDs and reads the JSON answers filed under those IDs. userAnswers
 * must follow a call that raised a permission request, since it checks and replies to the last
 * request made. broadcastConnected replaces the system's network-state broadcast so a pending
 * connectWifi can finish.
 */
package com.zallelix.xcahost.module;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zallelix.xcahost.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    /**
     * The one permission the module is expected to ask for; the same array is granted and echoed
     * back in the result extras.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    private final Page page = new Page();
    private WifiManager wifiManager;

    @Before
    public void connectToHomeNet() {
        // joined() and the configured-network check in connectWifi's test both work on this same
        // instance.
        wifiManager = (WifiManager) page.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        joined("HomeNet");
    }

    /**
     * Replacing the connection info changes the SSID the device reports, so tests call this
     * mid-way to move to another network.
     */
    private void joined(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    private void userAnswers(int grant) {
        // Fails the test if the module asked for anything other than fine location before the
        // reply is sent.
        assertEquals(LOCATION[0], shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        // The permission request is recorded as an activity started for result, and its intent is
        // reused so the reply is matched to that request.
        Intent request = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        // Only a grant changes the application's permission state; a denial is reported solely
        // through the result extras.
        if (grant == PackageManager.PERMISSION_GRANTED) shadowOf(page.activity.getApplication()).grantPermissions(LOCATION);
        shadowOf(page.activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, LOCATION)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grant}));
        // Runs the queued main-looper work so the module handles the result and answers before the
        // assertions run.
        page.idle();
    }

    private void broadcastConnected() {
        // The answer then depends on the SSID set by joined() before this broadcast, not on the
        // NetworkInfo itself.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        page.activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        page.idle();
    }

    @Test
    public void getCurrentSSIDAnswersTheNetworkName() throws Exception {
        shadowOf(page.activity.getApplication()).grantPermissions(LOCATION);
        page.call("networkmanager", "getCurrentSSID", "{}", 1);
        assertEquals("HomeNet", page.answer(1).getString("ssid"));
    }

    @Test
    public void getCurrentSSIDAsksForLocationAndAnswersAfterTheChoice() throws Exception {
        page.call("networkmanager", "getCurrentSSID", "{}", 1);
        page.call("networkmanager", "getCurrentSSID", "{}", 2);
        // Nothing is answered while the dialog is open; calls 1 and 2 wait on the same request,
        // and the one denial answers both.
        assertEquals(0, page.answers(1).size());
        userAnswers(PackageManager.PERMISSION_DENIED);
        assertEquals("no permision for location service", page.answer(1).getString("error"));
        assertEquals("no permision for location service", page.answer(2).getString("error"));

        // After a denial a new call asks again, and granting this time yields the SSID.
        page.call("networkmanager", "getCurrentSSID", "{}", 3);
        userAnswers(PackageManager.PERMISSION_GRANTED);
        assertEquals("HomeNet", page.answer(3).getString("ssid"));
    }

    @Test
    public void connectWifiAnswersOkOnceTheNetworkIsConnected() throws Exception {
        joined("Other");
        page.call("networkmanager", "connectWifi", "{\"ssid\": \"HomeNet\", \"password\": \"secret\"}", 1);
        userAnswers(PackageManager.PERMISSION_GRANTED);
        // WifiConfiguration keeps a passphrase wrapped in double quotes, so "secret" is stored
        // with its quotes.
        assertEquals("\"secret\"", wifiManager.getConfiguredNetworks().get(0).preSharedKey);
        // The answer waits for the network to be joined, not just configured.
        assertEquals(0, page.answers(1).size());
        joined("HomeNet");
        broadcastConnected();
        assertEquals("ok", page.answer(1).getString("result"));
    }

    @Test
    public void connectWifiAnswersItsErrors() throws Exception {
        // The empty ssid is rejected at once, before any permission request.
        page.call("networkmanager", "connectWifi", "{\"ssid\": \"\"}", 1);
        assertEquals("ssid invalid", page.answer(1).getString("error"));

        page.call("networkmanager", "connectWifi", "{\"ssid\": \"HomeNet\"}", 2);
        userAnswers(PackageManager.PERMISSION_DENIED);
        assertEquals("location permission not granted", page.answer(2).getString("error"));

        // The type is checked only after permission is granted, so the dialog still has to be
        // answered.
        page.call("networkmanager", "connectWifi", "{\"ssid\": \"HomeNet\", \"type\": \"wpa3\"}", 3);
        userAnswers(PackageManager.PERMISSION_GRANTED);
        assertEquals("type not support", page.answer(3).getString("error"));

        // Permission is already granted from the previous step, so no dialog appears; the
        // broadcast arrives while joined to "Other", so the call fails.
        page.call("networkmanager", "connectWifi", "{\"ssid\": \"HomeNet\", \"type\": \"open\"}", 4);
        joined("Other");
        broadcastConnected();
        assertEquals("failed to connect to wifi (1)", page.answer(4).getString("error"));
    }
}
