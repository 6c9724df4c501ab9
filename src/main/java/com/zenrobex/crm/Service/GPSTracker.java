/*
 * Gets device location for one Activity through the fused location provider. initialize() must run
 * before getLocation or startLocationUpdates, because both use the client it creates. getLocation
 * checks the location permission, then whether a location provider is on, then asks for the last
 * known location and reports through a ListenerLocation. The host Activity must pass permission
 * results to onRequestPermissionsResult, which starts periodic updates once permission is granted.
 * checkUserSetting decides from the user's stored preference, or from a Yes/No/Never dialog,
 * whether a location should be saved.
 */
package com.zenrobex.crm.Service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.R;

public class GPSTracker {

    /**
     * Request code that ties the permission request to its result in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 11;

    /**
     * Minimum movement in metres between periodic updates.
     */
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    /**
     * 60000 ms is one minute between updates. Half of it, 30 s, is used as the fastest allowed
     * update interval.
     */
    private static final long MIN_TIME_BW_UPDATES = 60000;

    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Kept so that stopUsingGPS can remove the same callback that was registered.
     */
    private LocationCallback locationCallback;

    private final Activity mActivity;

    public interface ListenerLocation {
        void success(double latitude, double longitude);

        /**
         * Also called when permission is held but the device's location providers are off.
         */
        void needPermission();

        void fail();
    }

    public interface ListenerUserSetting {
        void callback(boolean result);
    }

    public GPSTracker(Activity activity) {
        this.mActivity = activity;
    }

    public void initialize() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(mActivity);
    }

    public boolean hasLocationPermission() {
        // Either the fine or the coarse permission is enough for hasLocationPermission to pass.
        return ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissions() {
        Activity activity = mActivity;
        if (activity == null) {
            Log.e("GPSTracker", "Activity is null, cannot request permissions");
            return;
        }

        // The request is asynchronous, and the user's answer arrives at the Activity's
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_LOCATION_PERMISSION);
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // Only the first result is checked, which is the fine-location permission. A grant of
            // coarse location alone therefore does not start updates.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Log.d("GPSTracker", "Location permission granted");
                startLocationUpdates();
            } else {

                Log.d("GPSTracker", "Location permission denied");
            }
        }
    }

    @SuppressLint("MissingPermission")
    public void getLocation(final ListenerLocation listener) {

        // The permission check comes before the provider check. In both failure cases
        // needPermission is reported and the caller must call getLocation again once the user has
        // acted.
        if (!hasLocationPermission()) {
            requestPermissions();
            listener.needPermission();
            return;
        }

        if (!isLocationEnabled()) {
            showSettingsAlert();
            listener.needPermission();
            return;
        }

        if (hasLocationPermission()) {
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(location -> {
                        if (location != null) {

                            listener.success(location.getLatitude(), location.getLongitude());
                        } else {

                            Log.d("GPSTracker", "Last known location not available");
                            listener.fail();
                        }
                    })
                    .addOnFailureListener(e -> {
                        listener.fail();
                        Log.e("GPSTracker", "Error getting location", e);
                    });
        }
    }

    @SuppressLint("MissingPermission")
    public void startLocationUpdates() {
        // Returns silently in both cases, so no updates are registered and stopUsingGPS then has
        // nothing to remove.
        if (!hasLocationPermission()) return;
        if (!isLocationEnabled()) return;

        // High-accuracy updates every 60 s, limited to moves of at least 10 m and to no more than
        // one update every 30 s.
        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, MIN_TIME_BW_UPDATES)
                .setMinUpdateDistanceMeters(MIN_DISTANCE_CHANGE_FOR_UPDATES)
                .setMinUpdateIntervalMillis(MIN_TIME_BW_UPDATES / 2)
                .build();

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {

            }
        };

        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        }
    }

    public void stopUsingGPS() {
        // Does nothing if initialize() or startLocationUpdates never registered a callback.
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            Log.d("GPSTracker", "Location updates stopped");
        }
    }

    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS provider or the network provider being enabled counts as location on.
        return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public void showSettingsAlert() {
        Activity activity = mActivity;
        if (activity == null) {
            Log.e("GPSTracker", "Activity is null, cannot show settings alert");
            return;
        }

        // Runs on the UI thread so the dialog can be shown even when this method is called from a
        // location callback or another thread.
        activity.runOnUiThread(() -> new AlertDialog.Builder(mActivity)
                .setTitle(R.string.abc_gps_setting)
                .setMessage(R.string.abc_gps_not_enabled)
                .setPositiveButton(R.string.abc_setting, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Opens the system location settings screen, from which the user returns to
                    // the app by hand.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(intent);
                })
                .setNegativeButton(R.string.abc_cancel, (dialog, which) -> dialog.cancel())
                .show());
    }

    public void checkUserSetting(ListenerUserSetting listener) {
        Activity activity = mActivity;
        if (activity == null) {
            Log.e("GPSTracker", "Activity is null, cannot show user settings dialog");
            listener.callback(false);
            return;
        }

        UserCurrent.SaveLocationType saveLocationType = UserCurrent.getInstance().saveLocation;
        // "always" and "never" answer at once with no UI. "prompt" shows a dialog. Any other
        // value, including null, leaves the listener uncalled.
        if (saveLocationType == UserCurrent.SaveLocationType.always) {
            listener.callback(true);
        } else if (saveLocationType == UserCurrent.SaveLocationType.never) {
            listener.callback(false);
        } else if (saveLocationType == UserCurrent.SaveLocationType.prompt) {

            activity.runOnUiThread(() -> {
                // The dialog cannot be cancelled, so the listener is called exactly once, from
                // whichever of the three buttons is pressed. Only "Never" stores the choice for
                // later calls.
                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .setMessage(R.string.abc_want_save_location)
                        .setCancelable(false)
                        .setPositiveButton(R.string.abc_yes, (dialog, which) -> listener.callback(true))
                        .setNegativeButton(R.string.abc_no, (dialog, which) -> listener.callback(false))
                        .setNeutralButton(R.string.abc_never, (dialog, which) -> {
                            UserCurrent.getInstance().setSaveLocation(UserCurrent.SaveLocationType.never);
                            listener.callback(false);
                        })
                        .show();

                // The dialog's button and message views exist only after show(), so fonts are
                // applied afterwards. Any failure is logged, and the dialog stays as it is.
                try {
                    View dialogMessage;
                    dialogMessage = alertDialog.findViewById(android.R.id.button1);
                    FontFace.instance.setFont(dialogMessage);

                    dialogMessage = alertDialog.findViewById(android.R.id.button2);
                    FontFace.instance.setFont(dialogMessage);

                    dialogMessage = alertDialog.findViewById(android.R.id.button3);
                    FontFace.instance.setFont(dialogMessage);

                    dialogMessage = alertDialog.findViewById(android.R.id.message);
                    FontFace.instance.setFont(dialogMessage);
                } catch (Exception ex) {
                    Log.e("GPSTracker", "Error setting font", ex);
                }
            });
        }
    }

}
