package com.zenrobex.crm.View.FilePicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.appcompat.app.AlertDialog;

import com.zenrobex.crm.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick a picture (or, after setAllowSelectFile, any file) with the system picker
 * started from the given activity. The host forwards every onActivityResult here; the pick is
 * copied to a local file and handed to Listener.selectFile with its Uri and path. In square mode
 * a picture first goes through FilePickerActivity's crop. With setAllowDelete, build first asks
 * whether to change or delete.
 */
public class FilePicker {

    public static final int REQUEST_SELECT_FILE = 1237;

    public enum SelectPictureMode {
        square
    }

    public interface Listener {
        void selectFile(Uri uri, String path);

        void error(String message);
    }

    public interface ListenerDelete {
        void callback();
    }

    private final Activity mActivity;
    private SelectPictureMode mSelectPictureMode;
    private boolean mAllowSelectFile;
    private ListenerDelete mListenerDelete;
    private Listener mListener;

    public FilePicker(Activity activity) {
        mActivity = activity;
    }

    public FilePicker setSelectPictureMode(SelectPictureMode mode) {
        mSelectPictureMode = mode;
        return this;
    }

    public FilePicker setAllowSelectFile() {
        mAllowSelectFile = true;
        return this;
    }

    public FilePicker setAllowDelete(ListenerDelete listenerDelete) {
        mListenerDelete = listenerDelete;
        return this;
    }

    public FilePicker setListener(Listener listener) {
        mListener = listener;
        return this;
    }

    public FilePicker build() {
        if (mListenerDelete == null) {
            pick();
            return this;
        }
        String[] items = {mActivity.getString(R.string.abc_edit), mActivity.getString(R.string.abc_delete)};
        new AlertDialog.Builder(mActivity)
                .setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        pick();
                    } else {
                        mListenerDelete.callback();
                    }
                })
                .show();
        return this;
    }

    private void pick() {
        Intent intent;
        if (mAllowSelectFile) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        } else {
            intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        }
        try {
            mActivity.startActivityForResult(intent, REQUEST_SELECT_FILE);
        } catch (ActivityNotFoundException e) {
            error();
        }
    }

    /**
     * Handles only its own request codes; a cancelled pick ends without a call to the listener.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_SELECT_FILE && data.getData() != null) {
            Uri uri = data.getData();
            if (mSelectPictureMode == SelectPictureMode.square && !mAllowSelectFile) {
                Intent intent = new Intent(mActivity, FilePickerActivity.class);
                intent.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.EXTRA_MODE_SQUARE);
                intent.putExtra(FilePickerActivity.EXTRA_URI, uri);
                mActivity.startActivityForResult(intent, FilePickerActivity.REQUEST_CROP_PICTURE);
                return;
            }
            File file = copyToLocal(uri);
            if (file == null) {
                error();
            } else if (mListener != null) {
                mListener.selectFile(Uri.fromFile(file), file.getAbsolutePath());
            }
        } else if (requestCode == FilePickerActivity.REQUEST_CROP_PICTURE) {
            Uri uri = data.getParcelableExtra(FilePickerActivity.EXTRA_URI);
            if (uri == null) {
                error();
            } else if (mListener != null) {
                mListener.selectFile(uri, uri.getPath());
            }
        }
    }

    private void error() {
        if (mListener != null) {
            mListener.error(mActivity.getString(R.string.abc_error));
        }
    }

    /**
     * A file: Uri is used in place. Anything else is copied under the cache folder with its own
     * display name, so the path can be read and uploaded like any file.
     */
    private File copyToLocal(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        String name = null;
        try (Cursor cursor = mActivity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
                if (name != null) {
                    name = new File(name).getName();
                }
            }
        } catch (Exception ignored) {
        }
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment() != null ? new File(uri.getLastPathSegment()).getName() : "file";
        }
        File dir = new File(new File(mActivity.getCacheDir(), "FilePicker"), String.valueOf(System.currentTimeMillis()));
        File file = new File(dir, name);
        if (!dir.mkdirs() && !dir.isDirectory()) {
            return null;
        }
        try (InputStream in = mActivity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | SecurityException e) {
            return null;
        }
        return file;
    }

    /**
     * A new empty JPEG file under the cache folder, as a file: Uri (the crop writes into it).
     */
    public static Uri createNewEmptyFile(Context context) {
        File dir = new File(context.getCacheDir(), "FilePicker");
        dir.mkdirs();
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            file.createNewFile();
        } catch (IOException ignored) {
        }
        return Uri.fromFile(file);
    }
}
