/*
 * Sets the app-icon badge count by sending the same number through several launcher-specific
 * content-provider calls and broadcasts. Each attempt is wrapped so a failure in one never stops
 * the others. set clamps the count, stores it in lastCount and looks up the launcher activity's
 * class name once for the protocols that need it. It then logs how many attempts went through
 * without an exception. "Accepted" only means the call or broadcast did not throw, not that any
 * launcher showed the badge.
 */
package com.ralsatix.app;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/** App-icon badge compatibility across several launcher protocols; each path fails independently. */
final class Badges {
    private static final String TAG = "RalsaTixBg";
    /**
     * Volatile, so a read from another thread sees the latest clamped value written by set.
     */
    static volatile int lastCount;

    private Badges() {}

    /**
     * Returns the class of the package's launch activity. It returns "" when there is no launch
     * intent, no component, or the lookup throws.
     */
    private static String launcherClass(Context context) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            ComponentName component = intent == null ? null : intent.getComponent();
            return component == null ? "" : component.getClassName();
        } catch (Exception ignored) {
            return "";
        }
    }

    static void set(Context context, int requested) {
        // Clamped to 0..9999, so -5 becomes 0 and 12000 becomes 9999.
        final int count = Math.max(0, Math.min(9999, requested));
        lastCount = count;
        final String packageName = context.getPackageName();
        final String launcherClass = launcherClass(context);
        // The calls run in sequence and each catches its own exceptions, so every protocol is
        // tried whatever happens to the others.
        boolean oppo = oppo(context, count, packageName);
        boolean huawei = huawei(context, count, packageName, launcherClass);
        boolean legacy = broadcast(context, count, packageName, launcherClass,
            "launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM",
            "packageName", "className", "notificationNum");
        boolean samsung = samsung(context, count, packageName, launcherClass);
        boolean xiaomi = xiaomi(context, count);
        Log.i(TAG, "badge set=" + count + " accepted="
            + ((oppo ? 1 : 0) + (huawei ? 1 : 0) + (legacy ? 1 : 0)
            + (samsung ? 1 : 0) + (xiaomi ? 1 : 0)));
    }

    private static boolean oppo(Context context, int count, String packageName) {
        // Two attempts, a content-provider call and a broadcast. Either one succeeding makes the
        // result true, and a failure in the first does not skip the second.
        boolean accepted = false;
        try {
            Bundle arguments = new Bundle();
            arguments.putInt("app_badge_count", count);
            context.getContentResolver().call(Uri.parse("content://com.android.badge/badge"),
                "setAppBadgeCount", null, arguments);
            accepted = true;
        } catch (Exception ignored) {}
        try {
            Intent intent = new Intent("com.oppo.unsettledevent");
            intent.putExtra("pakeageName", packageName);
            intent.putExtra("number", count);
            intent.putExtra("upgradeNumber", count);
            context.sendBroadcast(intent);
            accepted = true;
        } catch (Exception ignored) {}
        return accepted;
    }

    private static boolean huawei(Context context, int count, String packageName, String launcherClass) {
        try {
            Bundle arguments = new Bundle();
            arguments.putString("package", packageName);
            arguments.putString("class", launcherClass);
            arguments.putInt("badgenumber", count);
            context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                "change_badge", null, arguments);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean samsung(Context context, int count, String packageName, String launcherClass) {
        return broadcast(context, count, packageName, launcherClass,
            "android.intent.action.BADGE_COUNT_UPDATE", "badge_count_package_name",
            "badge_count_class_name", "badge_count");
    }

    private static boolean xiaomi(Context context, int count) {
        try {
            Intent intent = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
            // The component is sent as "package/class". launcherClass is looked up again here
            // rather than passed in from set.
            intent.putExtra("android.intent.extra.update_application_component_name",
                context.getPackageName() + "/" + launcherClass(context));
            intent.putExtra("android.intent.extra.update_application_message_text",
                count == 0 ? "" : String.valueOf(count));
            context.sendBroadcast(intent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Shared sender for the protocols that use only a broadcast; only the action and the three
     * extra key names differ between them.
     */
    private static boolean broadcast(Context context, int count, String packageName, String launcherClass,
            String action, String packageKey, String classKey, String countKey) {
        try {
            Intent intent = new Intent(action);
            intent.putExtra(packageKey, packageName);
            intent.putExtra(classKey, launcherClass);
            intent.putExtra(countKey, count);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static ContentValues unusedMarker() {
        return new ContentValues();
    }
}
