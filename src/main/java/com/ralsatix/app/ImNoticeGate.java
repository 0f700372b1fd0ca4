/*
 * Stateless checks that decide whether an instant-message event should raise a system
 * notification.
 */
package com.ralsatix.app;

import java.util.Map;

final class ImNoticeGate {
    private ImNoticeGate() {}

    static boolean shouldNotifyFriendRequest(
        String messageType,
        boolean pending,
        String fromUserId,
        boolean appForeground
    ) {
        // Friend-request notices appear only while the app is in the background and the request is
        // still pending from a non-empty sender.
        return !appForeground
            && "friend".equals(messageType)
            && pending
            && fromUserId != null
            && !fromUserId.isEmpty();
    }

    static boolean shouldNotifyRecoveredFriendRequest(
        Map<String, Long> notifiedAt,
        String messageId,
        long requestCreatedAt
    ) {
        // A null map never notifies; a message with no recorded time counts as 0, so any positive
        // creation time notifies.
        Long seen = notifiedAt == null ? null : notifiedAt.get(messageId);
        return notifiedAt != null && requestCreatedAt > (seen == null ? 0L : seen);
    }

    static boolean shouldNotify(
        boolean system,
        boolean blocked,
        String sender,
        String selfUsername,
        boolean mentioned,
        boolean muted
    ) {
        // System messages and blocked senders stay silent even when they mention the user.
        if (system || blocked) return false;
        // The user's own messages raise no notice. An empty sender never matches.
        if (
            sender != null
                && !sender.isEmpty()
                && sender.equals(selfUsername)
        ) return false;
        // In a muted conversation, only mentions raise a notice.
        return !muted || mentioned;
    }
}
