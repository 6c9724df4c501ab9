/*
 * Shows the image passed as an EXTRA_URI extra in a crop view and sends the cropped result back to
 * the caller. When EXTRA_MODE equals EXTRA_MODE_SQUARE the overlay is fixed at 1:1 and the output
 * size set to 160 by 160; any other mode leaves cropping free. Pressing OK registers the save and
 * error listeners, then crops into a new empty file as JPEG at quality 100; on success the saved
 * Uri is returned under EXTRA_URI with RESULT_OK. The close button finishes without setting a
 * result, so the caller receives RESULT_CANCELED.
 */
package com.zenrobex.crm.View.FilePicker;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.mikepenz.iconics.utils.IconicsDrawableExtensionsKt;
import com.steelkiwi.cropiwa.AspectRatio;
import com.steelkiwi.cropiwa.CropIwaView;
import com.steelkiwi.cropiwa.config.CropIwaSaveConfig;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;

public class FilePickerActivity extends AppCompatActivity {

    public static final String EXTRA_MODE_SQUARE = "mode_square";
    public static final String EXTRA_MODE_FREE = "mode_free";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_URI = "uri";
    public static final int REQUEST_CROP_PICTURE = 1238;

    AppCompatActivity mActivity;
    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utility.changeLanguage(this);

        setContentView(R.layout.activity_picture_picker);

        mActivity = this;
        mContext = this.getApplicationContext();

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar's own navigation icon is removed; the btnClose frame below acts as the back
        // control instead.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView toolbar_title = findViewById(R.id.toolbar_title);

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        FontFace.instance.setFont(toolbar_title, getString(R.string.abc_crop));

        FrameLayout btnClose = findViewById(R.id.btnClose);
        ImageView btnCloseImg = findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(
                new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(drawable -> {
                    IconicsDrawableExtensionsKt.actionBar(drawable);
                    drawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                    return null;
                }));
        Utility.localizeImageView(mContext, btnCloseImg);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Read once here and captured by the OK listener, which checks the mode again when saving.
        final String mode = getIntent().getStringExtra(EXTRA_MODE);
        final Uri imageUri = getIntent().getParcelableExtra(EXTRA_URI);

        final CropIwaView cropView = (CropIwaView) findViewById(R.id.crop_view);
        cropView.setImageUri(imageUri);

        // Only square mode changes the overlay; EXTRA_MODE_FREE or any other value keeps the
        // overlay as the layout defines it.
        if (mode.equals(EXTRA_MODE_SQUARE))
            cropView.configureOverlay().setDynamicCrop(false).setAspectRatio(new AspectRatio(1, 1)).apply();

        TextView btnOk = findViewById(R.id.btnOk);
        FontFace.instance.setFont(btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listeners are set on each OK press, before crop() is called, so the save
                // result or error reaches this activity.
                cropView.setCropSaveCompleteListener(new CropIwaView.CropSaveCompleteListener() {
                    @Override
                    public void onCroppedRegionSaved(Uri bitmapUri) {
                        // The cropped file's Uri goes back under the same EXTRA_URI key the caller
                        // used for the input image.
                        Intent in = new Intent();
                        in.putExtra(EXTRA_URI, bitmapUri);
                        mActivity.setResult(RESULT_OK, in);
                        finish();
                    }
                });
                cropView.setErrorListener(new CropIwaView.ErrorListener() {
                    @Override
                    public void onError(Throwable e) {

                        // The activity stays open on failure, so the user can press OK again.
                        Utility.showToastInThread(mActivity, "Crop error", 1000);
                    }
                });

                CropIwaSaveConfig.Builder config = new CropIwaSaveConfig.Builder(FilePicker.createNewEmptyFile(mContext))
                        .setCompressFormat(Bitmap.CompressFormat.JPEG).setQuality(100);

                // Square mode gets a fixed 160 by 160 output; the 1:1 overlay keeps that size from
                // stretching the crop.
                if (mode.equals(EXTRA_MODE_SQUARE))
                    config.setSize(160, 160);

                cropView.crop(config.build());
            }
        });

    }
}
