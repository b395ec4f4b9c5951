/*
 * Asks the user for runtime permissions through ActivityCompat; the answer returns under the given
 * request code.
 */
package compat;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

public final class PermissionRequester {

    private PermissionRequester() {
    }

    public static void request(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
