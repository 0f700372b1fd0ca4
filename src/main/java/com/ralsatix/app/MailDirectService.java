/*
 * Coordinates the local mail store and the network transport for folder listing, paged message
 * reads, folder sync, message and attachment fetches, and an outbox that records each SMTP
 * attempt. Inputs are checked here (page size, folder count, attachment index, outbox id) before
 * they reach the store or transport. Sync loads each folder's stored index first, hands all of
 * them to the transport, and saves per-folder sync state from the transport's callback. Sending
 * writes an outbox record in the "sending" state, together with the raw message, before any
 * network call, then rewrites it with the outcome, so one outbox id gets at most one attempt.
 * retrySentCopy later appends the kept raw message when the Sent copy is still pending.
 */
package com.ralsatix.app;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MailDirectService {
    private final MailDirectStore store;
    private final MailDirectTransport transport;

    /**
     * Builds a default store rooted at the given directory and a new transport; the two-argument
     * constructor lets both be supplied directly.
     */
    MailDirectService(File root) {
        this(new MailDirectStore(root), new MailDirectTransport());
    }

    MailDirectService(MailDirectStore store, MailDirectTransport transport) {
        this.store = store;
        this.transport = transport;
    }

    /**
     * Returns the stored folder list, adding a lone INBOX entry when nothing is stored yet, so
     * callers get at least one folder to show.
     */
    List<MailDirectData.Folder> mailboxes(String accountId) throws Exception {
        List<MailDirectData.Folder> folders = store.folders(accountId);
        if (folders.isEmpty()) {
            MailDirectData.Folder inbox = new MailDirectData.Folder();
            inbox.path = "INBOX";
            folders.add(inbox);
        }
        return folders;
    }

    MailDirectStore.Page messages(String accountId, String mailbox, int limit, String cursor)
            throws Exception {
        // Page size is bounded to 1..200 before the store is asked; the cursor is passed through
        // unchecked.
        if (limit < 1 || limit > 200) {
            throw new MailDirectError("INVALID_INPUT", "Mail page size must be 1…200");
        }
        return store.page(accountId, mailbox, limit, cursor);
    }

    /**
     * Convenience overload with no progress listener and no backfill.
     */
    List<MailDirectData.SyncFolder> sync(
            MailDirectData.Account account, List<String> requested, MailDirectOperation operation)
            throws Exception {
        return sync(account, requested, operation, null);
    }

    /**
     * Convenience overload that keeps backfill off.
     */
    List<MailDirectData.SyncFolder> sync(
            MailDirectData.Account account,
            List<String> requested,
            MailDirectOperation operation,
            MailDirectTransport.SyncProgress progress)
            throws Exception {
        return sync(account, requested, operation, false, progress);
    }

    List<MailDirectData.SyncFolder> sync(
            MailDirectData.Account account,
            List<String> requested,
            MailDirectOperation operation,
            boolean backfill,
            MailDirectTransport.SyncProgress progress)
            throws Exception {
        // Keeps the first occurrence of each requested folder in order, e.g. [INBOX, Sent, INBOX]
        // becomes [INBOX, Sent]; null or empty means INBOX alone. The 12-folder cap applies after
        // de-duplication.
        List<String> folders = new ArrayList<>();
        if (requested == null || requested.isEmpty()) folders.add("INBOX");
        else {
            for (String folder : requested) if (!folders.contains(folder)) folders.add(folder);
        }
        if (folders.size() > 12)
            throw new MailDirectError("INVALID_INPUT", "At most 12 folders can be synced at once");
        // Every folder's stored index is loaded before the transport starts, so the transport sees
        // the local state as it stood when the sync began.
        Map<String, MailDirectStore.Index> indexes = new HashMap<>();
        for (String folder : folders) indexes.put(folder, store.index(account.id, folder));
        List<MailDirectData.SyncFolder> result =
                transport.sync(
                        account,
                        folders,
                        indexes,
                        operation,
                        backfill,
                        (folder, total) -> {
                            // Runs as each folder completes; the operation is checked before that
                            // folder's sync state is saved, so if check throws, the state is not
                            // recorded and no progress is reported.
                            operation.check();
                            store.saveSync(account.id, folder);
                            if (progress != null) progress.update(folder, total);
                        });
        // Checked once more after the transport returns, so no result is handed back if the check
        // throws at the end.
        operation.check();
        return result;
    }

    MailDirectData.Detail message(
            MailDirectData.Account account,
            String mailbox,
            long uidValidity,
            long uid,
            MailDirectOperation operation)
            throws Exception {
        MailDirectData.Detail detail =
                transport.message(account, mailbox, uidValidity, uid, operation);
        // Checked before marking the message seen, so if the check throws, the local seen flag
        // stays as it was.
        operation.check();
        try {
            // Only IOException is swallowed; any other exception from markSeen propagates, and the
            // fetched detail is not returned.
            store.markSeen(account.id, mailbox, uidValidity, uid);
        } catch (IOException ignored) {
            // Marking the message as seen locally is best effort.
        }
        return detail;
    }

    MailDirectData.AttachmentPayload attachment(
            MailDirectData.Account account,
            String mailbox,
            long uidValidity,
            long uid,
            int partIndex,
            MailDirectOperation operation)
            throws Exception {
        // Only the range 0..1000 is checked here; whether the part exists is left to the
        // transport.
        if (partIndex < 0 || partIndex > 1000)
            throw new MailDirectError("INVALID_INPUT", "Invalid attachment index");
        return transport.attachment(account, mailbox, uidValidity, uid, partIndex, operation);
    }

    List<MailDirectData.Outbox> outbox(String accountId) throws Exception {
        return store.outbox(accountId);
    }

    MailDirectData.Outbox send(
            MailDirectData.Account account,
            String outboxId,
            MailDirectData.Draft draft,
            MailDirectOperation operation)
            throws Exception {
        validateId(outboxId, "outbox id");
        // Any existing record with this id, whatever its state, stops the send, so one outbox id
        // maps to at most one SMTP attempt.
        MailDirectData.Outbox existing = findOutbox(account.id, outboxId);
        if (existing != null) {
            if (existing.state.equals("sending")) {
                // An attempt left in "sending" was interrupted, so its outcome is unknown.
                existing.state = "unknown";
                existing.detail =
                        "Previous SMTP attempt was interrupted; check Sent before any new send";
                // The new state is persisted before throwing, so later lookups see unknown rather
                // than sending.
                store.saveOutbox(existing, null);
            }
            throw new MailDirectError(
                    "SEND_OUTCOME_UNKNOWN",
                    "This SMTP attempt already exists and will never be retried");
        }
        MailDirectTransport.Prepared prepared = transport.prepare(account, draft);
        // 2097152 bytes is 2 MiB; the check runs on the prepared raw bytes, before any record is
        // written.
        if (prepared.raw.length > 2097152) {
            throw new MailDirectError("INVALID_INPUT", "Message exceeds the 2 MiB compose limit");
        }
        MailDirectData.Outbox outbox = new MailDirectData.Outbox();
        outbox.id = outboxId;
        outbox.accountId = account.id;
        outbox.subject = draft.subject == null ? "" : draft.subject;
        // Saving the record as sending, with its raw bytes, before the network call means an
        // interrupted attempt is found by the next send with the same id and turned into unknown.
        outbox.state = "sending";
        outbox.createdAt = System.currentTimeMillis();
        outbox.hasRaw = true;
        store.saveOutbox(outbox, prepared.raw);
        try {
            MailDirectData.SendResult result = transport.send(account, prepared, operation);
            outbox.state = result.outcome;
            outbox.sentCopy = result.sentCopy;
            outbox.detail = result.detail;
            store.saveOutbox(outbox, null);
            // Raw bytes are kept unless the Sent copy was saved, so retrySentCopy can append them
            // later.
            if ("saved".equals(result.sentCopy)) store.discardOutboxRaw(account.id, outbox.id);
        } catch (Exception error) {
            MailDirectError mailError = MailDirectError.from(error);
            // When the error leaves delivery uncertain, the state becomes unknown and the raw
            // bytes are kept; a definite failure discards them.
            outbox.state = mailError.sendOutcomeUnknown ? "unknown" : "failed";
            outbox.detail = mailError.getMessage();
            outbox.sentCopy = null;
            store.saveOutbox(outbox, null);
            if (!mailError.sendOutcomeUnknown) store.discardOutboxRaw(account.id, outbox.id);
        }
        return outbox;
    }

    MailDirectData.Outbox retrySentCopy(
            MailDirectData.Account account,
            String outboxId,
            MailDirectOperation operation)
            throws Exception {
        validateId(outboxId, "outbox id");
        MailDirectData.Outbox outbox = store.outbox(account.id, outboxId);
        // Only the pair state sent with sentCopy pending qualifies; e.g. a record whose sentCopy
        // is saved, or whose state is unknown, is rejected.
        if (!"sent".equals(outbox.state) || !"pending".equals(outbox.sentCopy)) {
            throw new MailDirectError(
                    "INVALID_INPUT",
                    "Only a known-sent message with a pending Sent copy can be appended");
        }
        byte[] raw = store.outboxRaw(account.id, outboxId);
        transport.appendRaw(account, raw, operation);
        // The record is marked saved and persisted before the raw bytes are discarded.
        outbox.sentCopy = "saved";
        outbox.detail = null;
        store.saveOutbox(outbox, null);
        store.discardOutboxRaw(account.id, outbox.id);
        return outbox;
    }

    void clearAccount(String accountId) {
        store.clearAccount(accountId);
    }

    void clearAll() {
        store.clearAll();
    }

    /**
     * Linear scan over every stored outbox record for the account; returns null when no id
     * matches.
     */
    private MailDirectData.Outbox findOutbox(String accountId, String outboxId) throws Exception {
        for (MailDirectData.Outbox item : store.outbox(accountId))
            if (item.id.equals(outboxId)) return item;
        return null;
    }

    private static void validateId(String value, String name) throws MailDirectError {
        // Accepts 1 to 128 characters drawn from letters, digits, dot, underscore, colon and
        // hyphen; null is rejected too.
        if (value == null || !value.matches("[A-Za-z0-9._:-]{1,128}"))
            throw new MailDirectError("INVALID_INPUT", "Invalid " + name);
    }
}
