/*
 * Posts, checks and clears the app's high-importance notifications on a single channel. Every
 * notification shares NOTIFICATION_ID and is told apart only by its string tag. Posting with an
 * existing tag therefore replaces that notification, and cancel and reconcileFriendRequests remove
 * notifications by the same tag. post creates the channel on each call, attaches an intent that
 * opens MainActivity with optional route and recipient extras, and reports whether the system
 * accepted the notification. blocked lets callers check the user's settings beforehand.
 */
package com.ralsatix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationManagerCompat;

import java.util.Set;

final class Alerts {
  static final String CHANNEL_ID = "ralsatix_alerts";
  /**
   * Fixed ID paired with every tag; the manager uses the (tag, id) pair to find a notification to
   * replace or cancel.
   */
  static final int NOTIFICATION_ID = 4803;

  private Alerts() {}

  static void ensureChannel(NotificationManager manager) {
    // Channels exist only from API 26; on older releases post sets importance and vibration
    // through builder defaults instead. Creating the same channel again leaves it in place, so
    // callers may run this repeatedly.
    if (manager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      "消息与任务提醒",
      NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription("新消息、模型回答完成等提醒");
    channel.setShowBadge(true);
    channel.enableVibration(true);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    manager.createNotificationChannel(channel);
  }

  static void ensureChannel(Context context) {
    ensureChannel((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  /**
   * Returns true when alerts cannot appear: there is no manager, the app's notifications are off,
   * or the user set the channel to importance none. A channel that does not exist yet counts as
   * not blocked, and any error while checking returns false.
   */
  static boolean blocked(Context context) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return true;
    try {
      if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL_ID);
        return channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
      }
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  static boolean post(Context context, String title, String text, String tag, String route) {
    return post(context, title, text, tag, route, null);
  }

  /**
   * tag must be non-null, because its hash and its prefix are both read below.
   */
  static boolean post(Context context, String title, String text, String tag, String route, String recipientId) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return false;
    ensureChannel(manager);
    Intent intent = new Intent(context, MainActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (route != null && !route.isEmpty()) intent.putExtra("ralsatix_route", route);
    if (recipientId != null && !recipientId.isEmpty()) intent.putExtra("ralsatix_recipient", recipientId);
    // The tag's hash is the request code, so each tag gets its own pending intent and
    // FLAG_UPDATE_CURRENT refreshes its extras. Two tags with equal hashes share one intent, and
    // the later post's extras replace the earlier ones.
    PendingIntent pendingIntent = PendingIntent.getActivity(
      context,
      tag.hashCode(),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder = new Notification.Builder(context, CHANNEL_ID);
    } else {
      builder = new Notification.Builder(context)
        .setDefaults(Notification.DEFAULT_ALL)
        .setPriority(Notification.PRIORITY_HIGH);
    }
    // Shows the count held in Badges on the notification, but only when that count is positive.
    if (Badges.lastCount > 0) builder.setNumber(Badges.lastCount);
    // Tags starting with "attention-" alert only the first time; reposting with the same tag then
    // updates the notification silently.
    Notification notification = builder
      .setContentTitle(title)
      .setContentText(text)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentIntent(pendingIntent)
      .setOnlyAlertOnce(tag.startsWith("attention-"))
      .setAutoCancel(true)
      .build();
    try {
      // Any exception from the manager becomes a false result instead of propagating.
      manager.notify(tag, NOTIFICATION_ID, notification);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Cancels friend-request notifications that no longer match a pending request;
   * getActiveNotifications needs API 23, hence the early return. The generic "im-friend-request"
   * tag is removed only when no IDs remain. A per-friend tag such as "im-friend-request-42" yields
   * "42" and is removed unless the set contains "42". A null set removes every friend-request
   * notification.
   */
  static void reconcileFriendRequests(Context context, Set<String> friendIds) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    try {
      for (StatusBarNotification notification : manager.getActiveNotifications()) {
        String tag = notification.getTag();
        if (tag == null) continue;
        if (tag.equals("im-friend-request")) {
          if (friendIds == null || friendIds.isEmpty()) manager.cancel(tag, NOTIFICATION_ID);
        } else if (tag.startsWith("im-friend-request-")) {
          String friendId = tag.substring("im-friend-request-".length());
          if (friendIds == null || !friendIds.contains(friendId)) manager.cancel(tag, NOTIFICATION_ID);
        }
      }
    } catch (Exception ignored) {}
  }

  static void cancel(Context context, String tag) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Ignores a null or empty tag and swallows any error the manager raises.
    if (manager == null || tag == null || tag.isEmpty()) return;
    try {
      manager.cancel(tag, NOTIFICATION_ID);
    } catch (Exception ignored) {}
  }
}
