package com.ralsatix.app;

import java.util.Map;

final class ImNoticeGate {
    private ImNoticeGate() {}

    static boolean shouldNotifyFriendRequest(
        String messageType,
        boolean pending,
        String fromUserId,
        boolean currentUserSender
    ) {
        return !currentUserSender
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
        Long seen = notifiedAt == null ? null : notifiedAt.get(messageId);
        // A null map never notifies. A missing entry counts as 0. This method only checks and does
        // not record the notice.
        return notifiedAt != null && requestCreatedAt > (seen == null ? 0L : seen);
    }

    static boolean shouldNotify(
        boolean conversationMuted,
        boolean currentUserSender,
        String conversationId,
        String activeConversationId,
        boolean appVisible,
        boolean visibleOnly
    ) {
        if (conversationMuted || currentUserSender) return false;
        // Messages in the open conversation raise no notice. An empty id never matches.
        if (
            conversationId != null
                && !conversationId.isEmpty()
                && conversationId.equals(activeConversationId)
        ) return false;
        // With visibleOnly set, notices are raised only while the app is visible.
        return !visibleOnly || appVisible;
    }
}
