/*
 * Stand-in for the GCM client library (com.google.android.gcm), which no registry serves.
 * register() plays the push service's part: it makes a new registration id and hands it to the
 * app's <package>.GCMIntentService as a registration intent.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    private static final String PREFS = "com.google.android.gcm";

    private GCMRegistrar() {
    }

    /**
     * Does nothing here; the GCM library throws when the device cannot use GCM.
     */
    public static void checkDevice(Context context) {
    }

    /** Throws when the manifest lacks the package's C2D_MESSAGE permission. */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.permissions != null) {
                for (PermissionInfo p : info.permissions) {
                    if (permission.equals(p.name)) {
                        return;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        throw new IllegalStateException("Application does not define permission " + permission);
    }

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("regId", "");
    }

    static void setRegistrationId(Context context, String regId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("regId", regId).commit();
    }

    /**
     * Sender ids are ignored and the app's service gets a random id at once, whereas the library
     * asks the push service and the id arrives later.
     */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
        intent.putExtra(EXTRA_REGISTRATION_ID, "APA91" + UUID.randomUUID().toString().replace("-", ""));
        context.startService(intent);
    }
}
