/*
 * Static wrappers over Activity's runtime-permission API, each asking about or requesting a single
 * permission at a time.
 */
package helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

/**
 * Runtime permission checks and requests. The camera is requested with code 0 and every other
 * permission with code 1, which is how onRequestPermissionsResult tells them apart.
 */
public class PermissionHelper {
    public static final int CAMERA_REQUEST_CODE = 0;
    private static final int OTHER_REQUEST_CODE = 1;

    public static boolean hasPermission(Activity activity, String permission) {
        // Anything other than PERMISSION_GRANTED, including a denial, reads as false.
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String permission) {
        // Example: CAMERA gives code 0; RECORD_AUDIO, like any other permission, gives 1.
        int requestCode = permission.equals(Manifest.permission.CAMERA) ? CAMERA_REQUEST_CODE : OTHER_REQUEST_CODE;
        activity.requestPermissions(new String[]{permission}, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        // Android returns false both before the first request and after a denial with "don't ask
        // again", so false alone doesn't tell these apart.
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** Opens this app's details page in the system settings, where permissions can be granted. */
    public static void launchPermissionSettings(Activity activity) {
        // The package URI names this app, so settings opens its own page rather than the app list.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
