/*
 * Exercises the barcodescanner module through MainActivity together with the BarcodeScanner screen
 * it starts. Robolectric does not run the started activity. So each test takes the intent
 * showScanner asked for, builds the screen from it and feeds its camera a generated QR frame. It
 * then hands the screen's result back to MainActivity by hand before reading the page's answer.
 */
package com.zallelix.xcahost.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zallelix.xcahost.Page;
import com.zallelix.xcahost.R;
import com.zallelix.xcahost.module.barcodescanner.BarcodeScanner;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {

    private final Page page = new Page();

    private void withCamera(boolean permitted) {
        // Declares the camera feature; the CAMERA permission is granted only when asked, so tests
        // can tell the two checks apart.
        shadowOf(page.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        if (permitted) shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Calls showScanner and gives the intent that it started the screen with. */
    private Intent showScanner(String data, int completionID) {
        page.call("barcodescanner", "showScanner", data, completionID);
        // The intent of the activity started for a result, holding the options showScanner passed.
        return shadowOf(page.activity).getNextStartedActivityForResult().intent;
    }

    /** Starts the screen that showScanner asked for, with its surface up. */
    private ActivityController<BarcodeScanner> openedScanner(Intent intent) {
        assertEquals(BarcodeScanner.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, but resume opens no camera without a surface, so
        // surfaceCreated is called by hand to open it.
        ActivityController<BarcodeScanner> scanner = Robolectric.buildActivity(BarcodeScanner.class, intent).setup();
        SurfaceView preview = scanner.get().findViewById(R.id.preview);
        scanner.get().surfaceCreated(preview.getHolder());
        return scanner;
    }

    /** Feeds the camera one preview frame whose Y plane shows text as a QR code. */
    private static void showQrCode(BarcodeScanner scanner, String text) throws Exception {
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is drawn as a square as tall as the preview, in the top-left corner.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        // An NV21 frame holds width × height luminance bytes plus half as many for colour, e.g.
        // 640×480 gives 460800 bytes; all start at 255, white.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Dark modules are 0 in the Y plane, row-major with the preview width as stride.
                if (code.get(x, y)) frame[y * size.width + x] = 0;
            }
        }
        // Calls onPreviewFrame with this frame, as a camera would.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** Hands the screen's result back to MainActivity, as the system does. */
    private void returned(Intent request, BarcodeScanner scanner) {
        assertTrue(scanner.isFinishing());
        // Passes the screen's result code and intent to MainActivity's onActivityResult, then runs
        // the looper so the answers are evaluated.
        shadowOf(page.activity).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        page.idle();
    }

    @Test
    public void supportScannerTellsWhetherThereIsACamera() throws Exception {
        // Without the camera feature the answer is false; with it, true, even without permission.
        page.call("barcodescanner", "supportScanner", "{}", 1);
        assertFalse(page.answer(1).getBoolean("value"));
        withCamera(false);
        page.call("barcodescanner", "supportScanner", "{}", 2);
        assertTrue(page.answer(2).getBoolean("value"));
    }

    @Test
    public void aScannedCodeAnswersEveryWaitingCall() throws Exception {
        withCamera(true);
        Intent request = showScanner("{}", 1);
        // A second showScanner while the first waits starts no second screen, yet both
        // completionIDs get the same code.
        page.call("barcodescanner", "showScanner", "{}", 2);
        assertNull(shadowOf(page.activity).getNextStartedActivityForResult());

        BarcodeScanner scanner = openedScanner(request).get();
        showQrCode(scanner, "XC-1234");
        returned(request, scanner);
        assertEquals("XC-1234", page.answer(1).getString("value"));
        assertEquals("XC-1234", page.answer(2).getString("value"));
    }

    @Test
    public void withoutAutoCloseTheCodeIsShownAndOkReturnsIt() throws Exception {
        withCamera(true);
        // Options: no auto close, a JSON title for the prompt, and a single QR_CODE format hint.
        Intent request = showScanner("{\"autoClose\": false, \"text\": {\"title\": \"Scan the box\"}, \"format\": \"QR_CODE\"}", 1);
        BarcodeScanner scanner = openedScanner(request).get();
        TextView prompt = scanner.findViewById(R.id.prompt);
        assertEquals("Scan the box", prompt.getText().toString());

        showQrCode(scanner, "XC-77");
        // Without autoClose a hit only updates the prompt; OK then returns the code.
        assertFalse(scanner.isFinishing());
        assertEquals("XC-77", prompt.getText().toString());
        scanner.findViewById(R.id.ok).performClick();
        returned(request, scanner);
        assertEquals("XC-77", page.answer(1).getString("value"));
    }

    @Test
    public void backAnswersAbortedAndReleasesTheCamera() throws Exception {
        withCamera(true);
        Intent request = showScanner("{}", 1);
        ActivityController<BarcodeScanner> scanner = openedScanner(request);
        Camera camera = ReflectionHelpers.getField(scanner.get(), "camera");
        scanner.get().onBackPressed();
        // Pausing runs stopCamera, which releases the camera.
        scanner.pause();
        assertTrue(ReflectionHelpers.<Boolean>getField(shadowOf(camera), "released"));
        // The canceled result preset in onCreate is what the handler answers as "aborted".
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner.get()).getResultCode());
        returned(request, scanner.get());
        assertEquals("aborted", page.answer(1).getString("error"));
    }

    @Test
    public void noCameraOrNoPermissionAnswerAtOnce() throws Exception {
        // With no camera feature the call answers an error at once. With the feature but no
        // permission, the answer is another error and the CAMERA permission is requested.
        page.call("barcodescanner", "showScanner", "{}", 1);
        assertEquals("no camera", page.answer(1).getString("error"));
        withCamera(false);
        page.call("barcodescanner", "showScanner", "{}", 2);
        assertEquals("no camera permission", page.answer(2).getString("error"));
        assertEquals(Manifest.permission.CAMERA, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
