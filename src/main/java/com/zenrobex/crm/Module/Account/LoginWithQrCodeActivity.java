/*
 * Scans a QR code with the back camera and uses its decrypted text as login credentials.
 * startCamera binds a preview and an image-analysis use case, and frames go to BarcodeAnalyzer on
 * the single-thread cameraExecutor. The first QR code with a raw value clears isScanning and the
 * analyzer on the UI thread, then hands the text to login. login decrypts and splits the text,
 * fills the shared UserCurrent instance and calls UserCurrent.login. Invalid text or a failed
 * login calls resumeScanning, which re-arms the flag and attaches a fresh analyzer.
 */
package com.zenrobex.crm.Module.Account;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.TorchState;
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
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Dialog.DialogLoading;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.CryptService;
import com.zenrobex.crm.Service.TutorialSequence;
import com.zenrobex.crm.Service.Utility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoginWithQrCodeActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Matched in onRequestPermissionsResult to pick out the camera permission answer from other
     * requests.
     */
    private static final int CAMERA_PERMISSION_CODE = 100;
    Activity mActivity;
    Context mContext;
    UserCurrent mUser;
    ImageView btnHelp,btnFlashLight;
    RelativeLayout mainLayout;
    private ImageAnalysis imageAnalysis;
    /**
     * Read by the analyzer on cameraExecutor and written on the UI thread; once false, each frame
     * is closed unread until resumeScanning sets it back.
     */
    private boolean isScanning = true;
    /**
     * Runs BarcodeAnalyzer.analyze one frame at a time; shut down in onDestroy.
     */
    private ExecutorService cameraExecutor;
    /**
     * Inner class, so it reads and writes isScanning and imageAnalysis and calls login on the
     * enclosing activity.
     */
    private class BarcodeAnalyzer implements ImageAnalysis.Analyzer {
        @Override
        public void analyze(@NonNull ImageProxy imageProxy) {

            // A frame is scanned only while scanning is on and the proxy wraps a media image;
            // otherwise it goes to the else branch and is closed at once.
            if (isScanning && imageProxy.getImage() != null) {
                // Passes the frame's rotation so ML Kit reads the image upright.
                InputImage image = InputImage.fromMediaImage(
                        imageProxy.getImage(),
                        imageProxy.getImageInfo().getRotationDegrees()
                );

                // Restricts detection to QR codes, so other barcode formats in view are ignored.
                BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                        .build();
                BarcodeScanner scanner = BarcodeScanning.getClient(options);
                // Detection is asynchronous; the listeners below run after analyze has returned,
                // so the frame must stay open until the complete listener.
                scanner.process(image)
                        .addOnSuccessListener(barcodes -> {
                            if (!barcodes.isEmpty()) {

                                // Takes only the first barcode whose raw value is non-null; the
                                // break stops the loop after it.
                                for (Barcode barcode : barcodes) {
                                    String qrCodeText = barcode.getRawValue();
                                    if (qrCodeText != null) {
                                        // The flag, the analyzer and the login UI are changed on
                                        // the main thread, while this success listener was reached
                                        // from a camera frame.
                                        runOnUiThread(() -> {
                                            isScanning = false; // Stop scanning after one successful scan
                                            // Detaches the analyzer so no more frames arrive while
                                            // login runs; resumeScanning attaches a new one.
                                            imageAnalysis.clearAnalyzer();
                                            login(qrCodeText);
                                        });
                                        break;
                                    }
                                }

                            }

                        })
                        .addOnFailureListener(e -> runOnUiThread(() -> {

                        }))
                        .addOnCompleteListener(task -> {
                            // Runs after success or failure; with STRATEGY_KEEP_ONLY_LATEST
                            // CameraX sends no new frame until this one is closed, so skipping it
                            // would freeze scanning.
                            imageProxy.close();
                            scanner.close();
                        });
            } else {
                imageProxy.close();
            }
        }


    }
    /**
     * Set by bindToLifecycle in startCamera and read by the flash button listener for torch state
     * and control.
     */
    private Camera camera;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_login_with_qr_code);
        mActivity = this;
        mContext = getApplicationContext();
        mUser = UserCurrent.getInstance();
        mainLayout = (RelativeLayout) findViewById(R.id.layout_qr_code_reader);

        AnalyticsUtility.setActivity(mActivity);


        initQRCodeReaderView();
    }
    /**
     * Creates the executor before startCamera, because startCamera's listener passes
     * cameraExecutor to setAnalyzer.
     */
    private void initQRCodeReaderView() {

        cameraExecutor = Executors.newSingleThreadExecutor();

        // When permission is already held this also calls startCamera; the startCamera call below
        // runs either way, and unbindAll in it replaces any earlier binding.
        requestCameraPermission();

        startCamera();

        btnHelp = (ImageView) findViewById(R.id.btnHelp);
        btnFlashLight = (ImageView) findViewById(R.id.btnFlashLight);
        // Help icon: white glyph on a semi-transparent black background, 56 px with 16 px padding,
        // the same style as the flash button when off.
        btnHelp.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon2.cmd_help)
                .apply(drawable -> {
                    drawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                    drawable.setBackgroundColorList(ColorStateList.valueOf(Color.parseColor("#77000000")));
                    drawable.setSizeXPx(56);
                    drawable.setSizeYPx(56);
                    drawable.setPaddingPx(16);
                    return null;
                }));
        // Starts with the off-state flash icon; the click listener is set later, once the camera
        // is bound.
        setFlashLightIcon(false);
        btnHelp.setOnClickListener((view) -> showTutorial());


    }
    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_CODE);
        } else {
            // Permission is granted; you can now proceed with using the camera
            startCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_CODE) {
            // An empty result array (an interrupted request) counts as denied and shows the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted, proceed with the camera feature
                startCamera();
            } else {
                // Permission denied, show a message
                Toast.makeText(this, "Camera permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Gets the camera provider asynchronously, then on the main thread wires the preview, the
     * analyzer and the flash button.
     */
    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The main executor queues this work behind onCreate, so btnFlashLight, found after
        // startCamera is called, is assigned by the time the listener runs.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                Preview preview = new Preview.Builder().build();
                PreviewView previewView = findViewById(R.id.previewView);
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                // Keeps only the newest frame, so slow QR processing drops stale frames instead of
                // queueing them.
                imageAnalysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();



                imageAnalysis.setAnalyzer(cameraExecutor, new BarcodeAnalyzer());
                CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

                // Clears use cases from any earlier call before binding preview and analysis to
                // this activity's lifecycle.
                cameraProvider.unbindAll();
                camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis);
                // Set here because it needs the bound camera; until then a tap on the flash button
                // does nothing.
                btnFlashLight.setOnClickListener((view) -> {
                    if (camera.getCameraInfo().hasFlashUnit()) { // Check if the camera has a flash
                        // Reads the current torch state and asks for the opposite; the icon is
                        // switched to match the requested state.
                        boolean isFlashOn = camera.getCameraInfo().getTorchState().getValue() == TorchState.ON;
                        camera.getCameraControl().enableTorch(!isFlashOn);
                        setFlashLightIcon(!isFlashOn);
                    } else {
                        // Devices without a flash unit only get a short toast.
                        Toast.makeText(this, "دستگاه فلش ندارد", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {

                // Any failure getting the provider or binding the camera is shown as a toast with
                // the exception message.
                Toast.makeText(this, "Failed to start camera: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, ContextCompat.getMainExecutor(this));
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the analysis thread when the activity goes away.
        cameraExecutor.shutdown();
    }
    /**
     * Both states use the same flash glyph and differ only in background: gray when on,
     * semi-transparent black when off.
     */
    private void setFlashLightIcon(boolean status){
        if(status)
            btnFlashLight.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_flash_on)
                    .apply(drawable -> {
                        drawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                        drawable.setBackgroundColorList(ColorStateList.valueOf(Color.GRAY));
                        drawable.setSizeXPx(56);
                        drawable.setSizeYPx(56);
                        drawable.setPaddingPx(16);
                        return null;
                    }));
        else
            btnFlashLight.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_flash_on)
                    .apply(drawable -> {
                        drawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                        drawable.setBackgroundColorList(ColorStateList.valueOf(Color.parseColor("#77000000")));
                        drawable.setSizeXPx(56);
                        drawable.setSizeYPx(56);
                        drawable.setPaddingPx(16);
                        return null;
                    }));

    }
    /**
     * Called on the UI thread with the raw QR text; every early return resumes scanning so another
     * code can be tried.
     */
    private void login(String qrCodeText) {

        qrCodeText = CryptService.decrypt(qrCodeText,true,"QR_CODE_KEY_PLACEHOLDER");
        // An empty decrypt result is treated as an unreadable or foreign QR code.
        if(qrCodeText.isEmpty()) {
            Utility.showToast(mContext, getString(R.string.abc_qr_code_is_not_valid), 2000);
            resumeScanning();
            return;
        }
        try{
            // Lines: server URL, domain, user code, password
            String[] s = qrCodeText.split("\\r?\\n", -1);
            // The split accepts LF or CRLF line endings, and -1 keeps trailing empty lines. For
            // example "a\nb\nc\nd" gives four parts and fills all four fields, lines after the
            // fourth are ignored, and fewer than four lines take the invalid-code path.
            if (s.length < 4) throw new IllegalArgumentException();
            mUser.serverURL = s[0];
            mUser.domain = s[1];
            mUser.usercode = s[2];
            mUser.password = s[3];
            // The credentials go on the shared UserCurrent instance, which UserCurrent.login
            // receives below.
            mUser.isDemo = false;
        }catch (Exception ex){
            Utility.showToast(mContext, getString(R.string.abc_qr_code_is_not_valid), 2000);
            resumeScanning();
            return;
        }
        // Blocks the screen while the login request runs; both callbacks dismiss it.
        DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting));
        dialogLoading.show(getSupportFragmentManager(), "");

        UserCurrent.login(mActivity, mUser, new UserCurrent.LoginCallback() {
            @Override
            public void success(UserCurrent user) {
                dialogLoading.dismiss();
                AnalyticsUtility.setEvent(mActivity, "login", "qr code");
            }
            @Override
            public void error(String message) {
                // On failure the server message is shown, then scanning restarts so the user can
                // scan again.
                Utility.showToastInThread(mActivity, message, 2000);
                dialogLoading.dismiss();
                resumeScanning();
            }
        });
    }
    /**
     * Posted to the UI thread so it can be called from the login callback; it undoes the flag and
     * clearAnalyzer from the success listener.
     */
    private void resumeScanning() {
        runOnUiThread(() -> {
            isScanning = true;
            imageAnalysis.setAnalyzer(cameraExecutor, new BarcodeAnalyzer());
        });
    }
    /**
     * Shows the QR login help as a tutorial anchored on the help button; disableSingleShot lets it
     * appear on every tap.
     */
    private void showTutorial(){
        TutorialSequence.newInstance("qr_code_login", mActivity)
                .add(TutorialSequence.createTutorial(
                        btnHelp,
                        getString(R.string.abc_login_with_qr_code),
                        getString(R.string.abc_qr_code_help),
                        getString(R.string.abc_ok), "", 1, 3))
                .disableSingleShot()
                .show();
    }
}
