/*
 * Camera screen that decodes preview frames with ZXing. onCreate reads the options from the intent
 * and presets a canceled result. The camera runs only while a surface exists and the activity is
 * resumed. Each frame is decoded, and a hit either finishes at once with RESULT_OK or is shown
 * until OK is pressed.
 */
package com.zallelix.xcahost.module.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.zallelix.xcahost.R;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The scanner screen that XCBarcodeScannerHandler starts: decodes the camera preview with ZXing and
 * answers RESULT_OK with the code in PARAM_RESULT, or RESULT_CANCELED when closed without one.
 */
@SuppressWarnings("deprecation")
public class BarcodeScanner extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private final MultiFormatReader reader = new MultiFormatReader();
    private boolean autoClose;
    private TextView prompt;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private Camera.Size previewSize;
    /**
     * Latest decoded code; null until a frame decodes, replaced by each later hit.
     */
    private String result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_scanner);
        // Preset so that back, or finishing with no code, reports RESULT_CANCELED.
        setResult(RESULT_CANCELED, new Intent());
        prompt = findViewById(R.id.prompt);

        Intent intent = getIntent();
        // Auto close is on when the extra is absent.
        autoClose = intent.getBooleanExtra(XCBarcodeScannerHandler.PARAM_AUTOCLOSE, true);
        String text = intent.getStringExtra(XCBarcodeScannerHandler.PARAM_TEXT);
        if (text != null) {
            try {
                // Only the title of the JSON object is shown; bad JSON leaves the layout's prompt.
                prompt.setText(new JSONObject(text).optString("title"));
            } catch (JSONException e) {
                Log.e("XCAHost", "scanner text is no JSON object", e);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        String format = intent.getStringExtra(XCBarcodeScannerHandler.PARAM_FORMAT);
        if (format != null) {
            // The name must match a BarcodeFormat constant, such as QR_CODE; with no format the
            // hints stay empty and the reader tries its default formats.
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.valueOf(format)));
        }
        reader.setHints(hints);

        ((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK with nothing decoded still finishes, keeping the canceled result.
                if (result != null) {
                    setResult(RESULT_OK, new Intent().putExtra(XCBarcodeScannerHandler.PARAM_RESULT, result));
                }
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the surface is not there yet, so surfaceCreated starts the camera
        // then.
        if (surfaceHolder != null) startCamera();
    }

    @Override
    protected void onPause() {
        stopCamera();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        stopCamera();
    }

    private void startCamera() {
        // Both onResume and surfaceCreated call this, so an open camera is left alone.
        if (camera != null) return;
        try {
            camera = Camera.open();
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewDisplay(surfaceHolder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.e("XCAHost", "can not start the camera", e);
        }
    }

    private void stopCamera() {
        if (camera == null) return;
        // The callback goes first so frames stop before release; nulling camera lets startCamera
        // open it again.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Reads only the Y plane, the first width × height bytes of an NV21 frame, over the whole
        // preview.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (NotFoundException e) {
            return; // no code in this frame
        } finally {
            // Runs on every frame, hit or miss, before the next decode.
            reader.reset();
        }
        if (autoClose) {
            setResult(RESULT_OK, new Intent().putExtra(XCBarcodeScannerHandler.PARAM_RESULT, result));
            finish();
        } else {
            // The shown code is kept for OK; a later hit replaces both.
            prompt.setText(result);
        }
    }
}
