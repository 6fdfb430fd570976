/*
 * Stand-in for the AR SDK (com.ixtanix.android.vdarsdk), which no registry serves: see README.md.
 */
package com.ixtanix.android.vdarsdk;

import android.app.Notification;

/** Builds the notifications the SDK posts; nid identifies the notification for processNotification. */
public interface NotificationFactory {
    Notification createNotification(String title, String description, String nid);
}
