/*
 * Stand-in for the CropIwa library (stubs/, see README): shows the picture given by setImageUri fitted into the view
 * with a crop frame over it. The frame is dragged to move it and, with dynamic crop, resized by
 * its corners; it keeps the configured aspect ratio. crop() cuts the framed part out of the
 * picture, scales it to the configured size, saves it in the configured format and quality to
 * the configured Uri and reports that Uri (or the error) on the main thread.
 */
package com.steelkiwi.cropiwa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.steelkiwi.cropiwa.config.CropIwaOverlayConfig;
import com.steelkiwi.cropiwa.config.CropIwaSaveConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropIwaView extends View {

    public interface CropSaveCompleteListener {
        void onCroppedRegionSaved(Uri bitmapUri);
    }

    public interface ErrorListener {
        void onError(Throwable e);
    }

    private static final int DISPLAY_MAX_SIDE = 2048;
    private static final int CROP_MAX_SIDE = 4096;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mShadePaint = new Paint();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Uri mImageUri;
    private Bitmap mBitmap;
    private final RectF mImageRect = new RectF();
    private final RectF mCropRect = new RectF();
    private boolean mDynamicCrop = true;
    private AspectRatio mAspectRatio;
    private CropSaveCompleteListener mCropSaveCompleteListener;
    private ErrorListener mErrorListener;

    // Touch state: -1 none, 0 moving the frame, 1..4 resizing from corner (tl, tr, br, bl).
    private int mDragMode = -1;
    private float mLastX, mLastY;

    /**
     * Only this two-argument constructor exists in this stub, and it reads none of the library's
     * own XML attributes; the real CropIwaView also has a one-argument constructor and takes its
     * overlay and image settings from those attributes.
     */
    public CropIwaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mShadePaint.setColor(Color.argb(150, 0, 0, 0));
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(dp(2));
        mCornerPaint.setColor(Color.WHITE);
    }

    public void setImageUri(Uri uri) {
        mImageUri = uri;
        mBitmap = null;
        try {
            // The picture is decoded right here on the calling thread, so a large file blocks the
            // main thread in this stub; the real library loads the picture in the background and
            // shows it once loading is done.
            mBitmap = decode(uri, DISPLAY_MAX_SIDE);
        } catch (IOException | SecurityException e) {
            if (mErrorListener != null) mErrorListener.onError(e);
        }
        layoutImage();
        invalidate();
    }

    /**
     * The config handed out here carries only dynamic crop and the aspect ratio; the library's
     * overlay config has many more settings (colours, border and corner widths and others), and
     * the library also has image settings that this stub lacks.
     */
    public CropIwaOverlayConfig configureOverlay() {
        return new CropIwaOverlayConfig(mDynamicCrop, mAspectRatio, config -> {
            mDynamicCrop = config.isDynamicCrop();
            mAspectRatio = config.getAspectRatio();
            resetCropRect();
            invalidate();
        });
    }

    public void setCropSaveCompleteListener(CropSaveCompleteListener listener) {
        mCropSaveCompleteListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        mErrorListener = listener;
    }

    /**
     * Cuts the framed region out of the full picture on a worker thread and saves it as config
     * says; the listeners are called on the main thread.
     */
    public void crop(CropIwaSaveConfig config) {
        final Uri source = mImageUri;
        final RectF region = new RectF();
        if (mBitmap != null && mImageRect.width() > 0 && mImageRect.height() > 0) {
            // The frame as fractions of the picture.
            region.set((mCropRect.left - mImageRect.left) / mImageRect.width(),
                    (mCropRect.top - mImageRect.top) / mImageRect.height(),
                    (mCropRect.right - mImageRect.left) / mImageRect.width(),
                    (mCropRect.bottom - mImageRect.top) / mImageRect.height());
        }
        new Thread(() -> {
            try {
                if (source == null || region.isEmpty()) {
                    throw new IOException("No picture to crop");
                }
                Bitmap full = decode(source, CROP_MAX_SIDE);
                Rect r = new Rect(Math.round(region.left * full.getWidth()), Math.round(region.top * full.getHeight()),
                        Math.round(region.right * full.getWidth()), Math.round(region.bottom * full.getHeight()));
                r.intersect(0, 0, full.getWidth(), full.getHeight());
                if (r.isEmpty()) {
                    throw new IOException("Empty crop region");
                }
                Bitmap cropped = Bitmap.createBitmap(full, r.left, r.top, r.width(), r.height());
                if (config.getWidth() > 0 && config.getHeight() > 0) {
                    cropped = Bitmap.createScaledBitmap(cropped, config.getWidth(), config.getHeight(), true);
                }
                try (OutputStream out = getContext().getContentResolver().openOutputStream(config.getDstUri())) {
                    if (out == null || !cropped.compress(config.getCompressFormat(), config.getQuality(), out)) {
                        throw new IOException("Could not save " + config.getDstUri());
                    }
                }
                mMainHandler.post(() -> {
                    if (mCropSaveCompleteListener != null) {
                        mCropSaveCompleteListener.onCroppedRegionSaved(config.getDstUri());
                    }
                });
            } catch (Exception | OutOfMemoryError e) {
                mMainHandler.post(() -> {
                    if (mErrorListener != null) mErrorListener.onError(e);
                });
            }
        }).start();
    }

    /** The picture at uri, sampled down so neither side is much above maxSide. */
    private Bitmap decode(Uri uri, int maxSide) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Not a picture: " + uri);
        }
        return bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    /** Fits the picture into the view (keeping its shape) and puts the frame back in the middle. */
    private void layoutImage() {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (mBitmap == null || w <= 0 || h <= 0) {
            mImageRect.setEmpty();
            mCropRect.setEmpty();
            return;
        }
        float scale = Math.min((float) w / mBitmap.getWidth(), (float) h / mBitmap.getHeight());
        float iw = mBitmap.getWidth() * scale;
        float ih = mBitmap.getHeight() * scale;
        float left = getPaddingLeft() + (w - iw) / 2;
        float top = getPaddingTop() + (h - ih) / 2;
        mImageRect.set(left, top, left + iw, top + ih);
        resetCropRect();
    }

    /** The largest frame of the aspect ratio within 80% of the picture, centred on it. */
    private void resetCropRect() {
        if (mImageRect.isEmpty()) return;
        float w = mImageRect.width() * 0.8f;
        float h = mImageRect.height() * 0.8f;
        if (mAspectRatio != null) {
            float ratio = mAspectRatio.getRatio();
            if (w / h > ratio) w = h * ratio;
            else h = w / ratio;
        }
        float cx = mImageRect.centerX();
        float cy = mImageRect.centerY();
        mCropRect.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || mImageRect.isEmpty()) return;
        canvas.drawBitmap(mBitmap, null, mImageRect, mBitmapPaint);
        // Shade the picture outside the frame.
        canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, mCropRect.top, mShadePaint);
        canvas.drawRect(mImageRect.left, mCropRect.bottom, mImageRect.right, mImageRect.bottom, mShadePaint);
        canvas.drawRect(mImageRect.left, mCropRect.top, mCropRect.left, mCropRect.bottom, mShadePaint);
        canvas.drawRect(mCropRect.right, mCropRect.top, mImageRect.right, mCropRect.bottom, mShadePaint);
        canvas.drawRect(mCropRect, mFramePaint);
        if (mDynamicCrop) {
            float r = dp(6);
            canvas.drawCircle(mCropRect.left, mCropRect.top, r, mCornerPaint);
            canvas.drawCircle(mCropRect.right, mCropRect.top, r, mCornerPaint);
            canvas.drawCircle(mCropRect.right, mCropRect.bottom, r, mCornerPaint);
            canvas.drawCircle(mCropRect.left, mCropRect.bottom, r, mCornerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCropRect.isEmpty()) return super.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragMode = -1;
                if (mDynamicCrop) mDragMode = cornerAt(x, y);
                if (mDragMode == -1 && mCropRect.contains(x, y)) mDragMode = 0;
                mLastX = x;
                mLastY = y;
                return mDragMode != -1;
            case MotionEvent.ACTION_MOVE:
                if (mDragMode == 0) {
                    float dx = Math.max(mImageRect.left - mCropRect.left, Math.min(x - mLastX, mImageRect.right - mCropRect.right));
                    float dy = Math.max(mImageRect.top - mCropRect.top, Math.min(y - mLastY, mImageRect.bottom - mCropRect.bottom));
                    mCropRect.offset(dx, dy);
                } else if (mDragMode > 0) {
                    resizeFromCorner(mDragMode, x, y);
                }
                mLastX = x;
                mLastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragMode = -1;
                return true;
        }
        return super.onTouchEvent(event);
    }

    private int cornerAt(float x, float y) {
        float touch = dp(24);
        float[][] corners = {{mCropRect.left, mCropRect.top}, {mCropRect.right, mCropRect.top},
                {mCropRect.right, mCropRect.bottom}, {mCropRect.left, mCropRect.bottom}};
        for (int i = 0; i < corners.length; i++) {
            if (Math.abs(corners[i][0] - x) <= touch && Math.abs(corners[i][1] - y) <= touch) return i + 1;
        }
        return -1;
    }

    /** Moves one corner to (x, y) with the opposite corner fixed, within the picture. */
    private void resizeFromCorner(int corner, float x, float y) {
        float min = dp(48);
        boolean left = corner == 1 || corner == 4;
        boolean top = corner == 1 || corner == 2;
        float fixedX = left ? mCropRect.right : mCropRect.left;
        float fixedY = top ? mCropRect.bottom : mCropRect.top;
        float maxW = left ? fixedX - mImageRect.left : mImageRect.right - fixedX;
        float maxH = top ? fixedY - mImageRect.top : mImageRect.bottom - fixedY;
        float w = Math.max(min, Math.min(left ? fixedX - x : x - fixedX, maxW));
        float h = Math.max(min, Math.min(top ? fixedY - y : y - fixedY, maxH));
        if (mAspectRatio != null) {
            float ratio = mAspectRatio.getRatio();
            if (w / h > ratio) w = h * ratio;
            else h = w / ratio;
            if (w > maxW) {
                w = maxW;
                h = w / ratio;
            }
            if (h > maxH) {
                h = maxH;
                w = h * ratio;
            }
        }
        mCropRect.set(left ? fixedX - w : fixedX, top ? fixedY - h : fixedY, left ? fixedX : fixedX + w, top ? fixedY : fixedY + h);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
