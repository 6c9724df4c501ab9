/*
 * Scans codes from the back camera until one is read, then finishes with that code's text as the
 * result. onCreate builds the detector options from the format extra, makes a single-thread
 * executor and checks the camera permission. startCamera runs either at once or after the
 * permission is granted, and binds a preview and an image analysis. Each frame then reaches
 * BarcodeAnalyzer on the executor thread. The analyzer creates the ML Kit client with the first
 * frame and posts the first non-null raw value to returnValue on the UI thread. isScanning is
 * shared by both threads and stops further results once one is taken.
 */
package com.zenrobex.crm.View;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Scans one code with the back camera and returns its text as String extra "value" with
 * RESULT_OK. Extra "format" picks what is read: "qrCode" for QR codes, "barCode" for the
 * one-dimensional bar codes.
 */
public class ScanBarCodeActivity extends AppCompatActivity {

    /**
     * Intent extra keys shared with callers: onCreate reads EXTRA_FORMAT and returnValue writes
     * EXTRA_VALUE.
     */
    public static final String EXTRA_FORMAT = "format";
    public static final String EXTRA_VALUE = "value";
    /**
     * onRequestPermissionsResult matches this code, so only this request's answer can start the
     * camera.
     */
    private static final int CAMERA_PERMISSION_CODE = 100;

    /**
     * Assigned in startCamera before the analyzer is set, so it is already non-null when
     * returnValue clears the analyzer.
     */
    private ImageAnalysis imageAnalysis;
    /**
     * Built in onCreate, before any frame arrives, so the analyzer's lazy client creation can
     * always use it.
     */
    private BarcodeScannerOptions options;
    private BarcodeScanner scanner;
    /**
     * Read on the analyzer thread and set false on the UI thread by returnValue; once it is false,
     * frames are closed without being scanned.
     */
    private boolean isScanning = true;
    /**
     * A single thread, so scanner creation, every analyze call and the scanner's close in
     * onDestroy never overlap.
     */
    private ExecutorService cameraExecutor;

    private class BarcodeAnalyzer implements ImageAnalysis.Analyzer {
        @Override
        public void analyze(@NonNull ImageProxy imageProxy) {
            // A frame with no media image, or one arriving after a result, is closed at once,
            // because an ImageProxy left open keeps CameraX from delivering further frames.
            if (isScanning && imageProxy.getImage() != null) {
                // Made with the first frame (analyzer thread) and reused for the following ones.
                if (scanner == null) {
                    scanner = BarcodeScanning.getClient(options);
                }
                // The rotation is passed so the detector sees the frame upright, whatever the
                // sensor's orientation.
                InputImage image = InputImage.fromMediaImage(
                        imageProxy.getImage(),
                        imageProxy.getImageInfo().getRotationDegrees()
                );
                // Detection runs asynchronously, and the complete listener closes the frame on
                // success and on failure alike, so the next frame is taken only after this one is
                // done.
                scanner.process(image)
                        .addOnSuccessListener(barcodes -> {
                            // The first barcode with a raw value wins, and break keeps one frame
                            // from posting several results.
                            for (Barcode barcode : barcodes) {
                                String value = barcode.getRawValue();
                                if (value != null) {
                                    runOnUiThread(() -> returnValue(value));
                                    break;
                                }
                            }
                        })
                        .addOnCompleteListener(task -> imageProxy.close());
            } else {
                imageProxy.close();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_bar_code);

        AnalyticsUtility.setActivity(this);

        int formats;
        // Equality is tested on the literal, so a missing extra (null) or any other value falls
        // through to the one-dimensional formats.
        if ("qrCode".equals(getIntent().getStringExtra(EXTRA_FORMAT))) {
            formats = Barcode.FORMAT_QR_CODE;
        } else {
            // The format flags are combined with bitwise OR, so the detector accepts any of these
            // nine formats.
            formats = Barcode.FORMAT_CODE_128 | Barcode.FORMAT_CODE_39 | Barcode.FORMAT_CODE_93
                    | Barcode.FORMAT_CODABAR | Barcode.FORMAT_EAN_13 | Barcode.FORMAT_EAN_8
                    | Barcode.FORMAT_ITF | Barcode.FORMAT_UPC_A | Barcode.FORMAT_UPC_E;
        }
        options = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(formats)
                .build();

        cameraExecutor = Executors.newSingleThreadExecutor();

        // Without the permission, the camera starts only from onRequestPermissionsResult once the
        // user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_CODE);
        } else {
            startCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_CODE) {
            // An empty grantResults (an interrupted request) counts as denied; the screen then
            // stays open with no camera and no result set.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                Toast.makeText(this, "Camera permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so findViewById, binding and the Toast all
        // happen on the UI thread.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                Preview preview = new Preview.Builder().build();
                PreviewView previewView = findViewById(R.id.previewView);
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                // KEEP_ONLY_LATEST drops frames that arrive while one is still being analysed,
                // instead of queueing them.
                imageAnalysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
                imageAnalysis.setAnalyzer(cameraExecutor, new BarcodeAnalyzer());

                // Earlier use cases are unbound first, and bindToLifecycle ties the camera to this
                // activity so it stops with it.
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis);
            } catch (Exception e) {
                Toast.makeText(this, "Failed to start camera: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * The first code read ends the screen; later frames are ignored.
     */
    private void returnValue(String value) {
        // Several frames can post a value before the flag change reaches the analyzer thread, so
        // calls after the first return here.
        if (!isScanning) return;
        isScanning = false;
        imageAnalysis.clearAnalyzer();
        Intent intent = new Intent();
        intent.putExtra(EXTRA_VALUE, value);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing is queued on the executor, so it runs after any analyze call already queued
        // there; shutdown still lets that queued task run.
        cameraExecutor.execute(() -> {
            if (scanner != null) {
                scanner.close();
            }
        });
        cameraExecutor.shutdown();
    }
}
