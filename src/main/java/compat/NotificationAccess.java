/*
 * Reports whether the user lets the app post notifications, via NotificationManagerCompat.
 */
package compat;

import androidx.core.app.NotificationManagerCompat;

public final class NotificationAccess {

    private NotificationAccess() {
    }

    public static boolean areEnabled(NotificationManagerCompat manager) {
        return manager.areNotificationsEnabled();
    }
}
