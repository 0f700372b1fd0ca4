/*
 * Syncs, reads, sends and files mail for one account over IMAP and SMTP through Jakarta Mail. Each
 * entry point resolves endpoints, builds a Session (adding XOAUTH2 SASL for oauth2 accounts),
 * connects a Store or Transport, and registers a close action with the MailDirectOperation so an
 * outside cancel can drop the connection; every path unwatches and closes in finally. Sync walks
 * folders in 50-message pages keyed by UIDVALIDITY and UID and merges them with a cached index.
 * prepare must run before send, which reuses its session, message and raw bytes and then calls
 * appendRaw to file a Sent copy. readPart and findAttachment walk the MIME tree in the same
 * depth-first order, so attachment indexes listed by message match those accepted by attachment.
 */
package com.ralsatix.app;

import com.sun.mail.imap.IMAPFolder;

import jakarta.mail.Address;
import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocketFactory;

/**
 * Optional fixture endpoints and socket factory replace the normal lookups; both are null when
 * built with the no-argument constructor.
 */
class MailDirectTransport {
    /**
     * Character cap for any single text/plain or text/html part, enforced in textContent by
     * throwing rather than truncating; 2_097_152 is 2 * 1024 * 1024.
     */
    static final int MAX_BODY_CHARS = 2_097_152;
    /**
     * Byte cap for an attachment download, checked once against the declared part size and again
     * while streaming in readBounded.
     */
    static final int MAX_ATTACHMENT_BYTES = 8 * 1024 * 1024;
    /**
     * Runs the folder and store close for message() off the caller's thread. With zero core
     * threads, at most two, a SynchronousQueue and a 20-second keep-alive, idle threads disappear;
     * when both threads are busy, CallerRunsPolicy makes the caller close the connection itself
     * instead of rejecting the task.
     */
    private static final Executor READER_CLEANUP = new ThreadPoolExecutor(
            0,
            2,
            20L,
            TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            runnable -> {
                // Daemon threads keep a pending close from holding the JVM open.
                Thread thread = new Thread(runnable, "mail-reader-close");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.CallerRunsPolicy());
    private static final Pattern REMOTE_URL =
            Pattern.compile("(?i)(?:src|href)\\s*=\\s*['\"](https?://[^'\"]+)['\"]");
    /**
     * Matches a tag as a run from < to the next >, which htmlToText removes.
     */
    private static final Pattern HTML_TAG = Pattern.compile("<[^>]+>");
    private final MailDirectData.Endpoints fixtureEndpoints;
    private final SSLSocketFactory fixtureSocketFactory;

    MailDirectTransport() {
        this(null, null);
    }

    MailDirectTransport(
            MailDirectData.Endpoints fixtureEndpoints,
            SSLSocketFactory fixtureSocketFactory) {
        this.fixtureEndpoints = fixtureEndpoints;
        this.fixtureSocketFactory = fixtureSocketFactory;
    }

    /**
     * Manual endpoints on the account win; otherwise the fixture endpoints, and only if those are
     * null the MailDirectTls lookup.
     */
    MailDirectData.Endpoints endpoints(MailDirectData.Account account) throws MailDirectError {
        if (account.manual != null) return account.manual;
        return fixtureEndpoints == null
                ? MailDirectTls.endpointsFor(account)
                : fixtureEndpoints;
    }

    Session session(String protocol, MailDirectData.Endpoint endpoint) {
        return fixtureSocketFactory == null
                ? MailDirectTls.session(protocol, endpoint)
                : MailDirectTls.session(protocol, endpoint, fixtureSocketFactory);
    }

    /**
     * Builds the session and, for OAuth accounts, turns on SASL with only XOAUTH2 for this
     * protocol by editing the session's own Properties. OAuth over a plain connection is refused
     * with IllegalArgumentException before any connect.
     */
    private Session session(String protocol, MailDirectData.Endpoint endpoint, MailDirectData.Account account) {
        Session session = session(protocol, endpoint);
        if (isOAuth(account)) {
            if (!endpoint.implicitTls && !endpoint.starttls) {
                throw new IllegalArgumentException("OAuth requires TLS");
            }
            session.getProperties().setProperty("mail." + protocol + ".sasl.enable", "true");
            session.getProperties().setProperty("mail." + protocol + ".sasl.mechanisms", "XOAUTH2");
        }
        return session;
    }

    private boolean isOAuth(MailDirectData.Account account) {
        // Case-insensitive; a null authMethod counts as not OAuth.
        return "oauth2".equalsIgnoreCase(account.authMethod);
    }

    List<MailDirectData.SyncFolder> sync(
            MailDirectData.Account account,
            List<String> roles,
            Map<String, MailDirectStore.Index> indexes,
            MailDirectOperation operation) throws Exception {
        // Refresh without backfill or progress, so each role gets only its newest page.
        return sync(account, roles, indexes, operation, false, null);
    }

    /**
     * Opens one IMAP store connection and syncs each role in the given order, returning one
     * SyncFolder per role in that order. A missing index for a role means no cache, which makes
     * that folder count as rebuilt. operation.check between roles lets a cancel stop before the
     * next folder.
     */
    List<MailDirectData.SyncFolder> sync(
            MailDirectData.Account account,
            List<String> roles,
            Map<String, MailDirectStore.Index> indexes,
            MailDirectOperation operation,
            boolean backfill,
            SyncProgress progress) throws Exception {
        MailDirectData.Endpoint endpoint = endpoints(account).imap;
        String protocol = endpoint.implicitTls ? "imaps" : "imap";
        Session session = session(protocol, endpoint, account);
        Store store = session.getStore(protocol);
        // Registered before connect so a cancel can close a connection that is still being set up;
        // MessagingException on close is dropped.
        MailDirectOperation.Resource resource = () -> {
            try { store.close(); } catch (MessagingException ignored) {}
        };
        operation.watch(resource);
        List<MailDirectData.SyncFolder> result = new ArrayList<>();
        try {
            // Endpoint username and password override the account email and credential only when
            // set.
            store.connect(endpoint.host,
                    endpoint.port,
                    endpoint.username == null ? account.email : endpoint.username,
                    endpoint.password == null ? account.credential : endpoint.password);
            for (String role : roles) {
                operation.check();
                result.add(syncFolder(
                        store,
                        role,
                        indexes.get(role),
                        operation,
                        backfill,
                        progress));
            }
        } finally {
            // Unwatch precedes close so the operation no longer holds this resource once it is
            // shut.
            operation.unwatch(resource);
            resource.close();
        }
        return result;
    }

    /**
     * Syncs one folder page against its cached index. Without backfill it takes the newest 50
     * messages; with backfill and a matching cache it takes the 50 just below the oldest loaded
     * UID. Already cached summaries get only a fresh unread flag, unseen UIDs get envelope
     * metadata, and cached summaries outside the page are carried forward so the index keeps what
     * it had. nextBeforeUid records where the next backfill starts, with 0 meaning nothing older
     * remains.
     */
    private MailDirectData.SyncFolder syncFolder(
            Store store,
            String role,
            MailDirectStore.Index cached,
            MailDirectOperation operation,
            boolean backfill,
            SyncProgress progress)
            throws Exception {
        Folder folder = store.getFolder(role);
        // close(false) leaves deleted messages in place, and the isOpen check makes the close a
        // no-op when open failed or the folder is already closed.
        MailDirectOperation.Resource resource = () -> {
            try {
                if (folder.isOpen()) folder.close(false);
            } catch (MessagingException ignored) {}
        };
        operation.watch(resource);
        try {
            // Opened read-write so the FLAGS read here match what message() later changes.
            folder.open(Folder.READ_WRITE);
            if (!(folder instanceof UIDFolder)) {
                throw new MailDirectError("PROTOCOL_ERROR", "This IMAP folder does not support stable UIDs");
            }
            UIDFolder uids = (UIDFolder) folder;
            long uidValidity = uids.getUIDValidity();
            // Without a positive UIDVALIDITY, cached UIDs cannot be tied to this folder state, so
            // the sync stops instead of matching by UID.
            if (uidValidity <= 0) {
                throw new MailDirectError(
                        "MAIL_UIDVALIDITY_UNAVAILABLE",
                        "This IMAP folder did not provide UIDVALIDITY; cached UIDs were not reused");
            }
            int count = folder.getMessageCount();
            // Backfill needs an index with the same UIDVALIDITY and at least one message; in any
            // other case the newest page is read.
            boolean paging = backfill
                    && cached != null
                    && Long.valueOf(uidValidity).equals(cached.folder.uidValidity)
                    && !cached.messages.isEmpty();
            long oldest;
            int end;
            if (paging) {
                // The next backfill start is the stored nextBeforeUid, or else the smallest cached
                // UID; 0 is the stored mark for a fully loaded history.
                oldest = cached.folder.nextBeforeUid != null
                        ? cached.folder.nextBeforeUid
                        : cached.messages.stream().mapToLong(message -> message.uid).min().getAsLong();
                if (oldest == 0) {
                    throw new MailDirectError("INVALID_INPUT", "Mail history is complete");
                }
                // When the boundary UID still exists, the page ends just before its sequence
                // number; if it is gone it was expunged and a search is needed.
                Message boundary = uids.getMessageByUID(oldest);
                if (boundary != null) {
                    end = boundary.getMessageNumber() - 1;
                } else {
                    // Binary search for the last message whose UID is below the paging boundary.
                    int low = 1;
                    int high = count;
                    while (low <= high) {
                        operation.check();
                        int probe = low + (high - low) / 2;
                        // IMAP UIDs rise with sequence numbers, so the search ends with high at
                        // the last sequence number whose UID is below oldest, or 0 when none is.
                        // Example: UIDs 10, 20, 40 and oldest 30 give high 2.
                        long uid = uids.getUID(folder.getMessage(probe));
                        if (uid < oldest) {
                            low = probe + 1;
                        } else {
                            high = probe - 1;
                        }
                    }
                    end = high;
                }
            } else {
                oldest = 0L;
                end = count;
            }
            // A page is at most 50 messages ending at end; with 120 messages and no paging it
            // covers 71 to 120, and with end 30 it covers 1 to 30.
            int start = Math.max(1, end - 49);
            Message[] page = end > 0 ? folder.getMessages(start, end) : new Message[0];
            FetchProfile profile = new FetchProfile();
            profile.add(FetchProfile.Item.FLAGS);
            profile.add(UIDFolder.FetchProfileItem.UID);
            if (page.length > 0) folder.fetch(page, profile);
            operation.check();
            // A missing index or missing stored UIDVALIDITY becomes -1, which never equals the
            // positive live value, so the folder is rebuilt.
            long cachedValidity = cached != null && cached.folder.uidValidity != null
                    ? cached.folder.uidValidity
                    : -1L;
            boolean rebuilt = cachedValidity != uidValidity;
            Map<Long, MailDirectData.Summary> known = new HashMap<>();
            // Cached summaries are reused only when UIDVALIDITY is unchanged; after a rebuild
            // every page message counts as missing.
            if (!rebuilt && cached != null) {
                for (MailDirectData.Summary summary : cached.messages) {
                    known.put(summary.uid, summary);
                }
            }
            List<Message> missing = new ArrayList<>();
            for (Message message : page) {
                long uid = uids.getUID(message);
                // A UID of 0 or less here means the message vanished between the page read and the
                // UID fetch.
                if (uid <= 0) {
                    throw new MailDirectError(
                            "PROTOCOL_ERROR",
                            "IMAP page changed during sync; retry to refresh");
                }
                if (!known.containsKey(uid)) missing.add(message);
            }
            MailDirectData.SyncFolder result = new MailDirectData.SyncFolder();
            result.rebuilt = rebuilt;
            // Number of page messages that were already cached.
            result.skipped = Math.max(0, page.length - missing.size());
            MailDirectData.Folder info = new MailDirectData.Folder();
            info.path = role;
            info.count = count;
            info.unread = folder.getUnreadMessageCount();
            info.uidValidity = uidValidity;
            info.lastSuccessAt = !rebuilt && cached != null ? cached.folder.lastSuccessAt : null;
            result.folder = info;
            // Walks the page newest first; cursor ends as the highest UID in the page, and cached
            // messages go into the result in that order.
            for (int index = page.length - 1; index >= 0; index--) {
                Message message = page[index];
                long uid = uids.getUID(message);
                info.cursor = Math.max(info.cursor, uid);
                MailDirectData.Summary summary = known.get(uid);
                if (summary != null) {
                    summary.unread = !message.isSet(Flags.Flag.SEEN);
                    result.messages.add(summary);
                }
            }
            operation.check();
            // Page order is oldest first, so reversing makes newly fetched summaries come out
            // newest first as well.
            Collections.reverse(missing);
            FetchProfile metadata = new FetchProfile();
            metadata.add(FetchProfile.Item.ENVELOPE);
            metadata.add(FetchProfile.Item.FLAGS);
            metadata.add(FetchProfile.Item.SIZE);
            metadata.add(IMAPFolder.FetchProfileItem.INTERNALDATE);
            metadata.add(UIDFolder.FetchProfileItem.UID);
            // Fetches metadata for unseen messages in chunks of 50, with a cancel check before and
            // after each chunk; fetched and inserted both count the summaries created.
            for (int offset = 0; offset < missing.size(); offset += 50) {
                operation.check();
                List<Message> batch = missing.subList(offset, Math.min(offset + 50, missing.size()));
                folder.fetch(batch.toArray(new Message[0]), metadata);
                for (Message message : batch) {
                    MailDirectData.Summary summary = summary(role, uidValidity, uids.getUID(message), message);
                    summary.unread = !message.isSet(Flags.Flag.SEEN);
                    result.messages.add(summary);
                }
                result.fetched += batch.size();
                result.inserted += batch.size();
                operation.check();
            }
            // page[0] has the lowest sequence number, so pageFirst is the oldest UID in this page,
            // or 0 for an empty page.
            long pageFirst = page.length == 0 ? 0L : uids.getUID(page[0]);
            // start > 1 means older messages remain on the server below pageFirst; otherwise the
            // history is complete and 0 is stored.
            info.nextBeforeUid = start > 1 ? pageFirst : 0L;
            // A backfill page holds only older messages, so the newest-seen cursor keeps its
            // cached value.
            if (paging) info.cursor = cached.folder.cursor;
            // Keeps cached summaries newer than the backfill boundary and, when older messages
            // exist, those older than this page. In-page UIDs fall in neither range, so none is
            // added twice; cached UIDs in the page range that the server no longer returned are
            // dropped.
            for (MailDirectData.Summary summary : known.values()) {
                if ((paging && summary.uid >= oldest) || (start > 1 && summary.uid < pageFirst)) {
                    result.messages.add(summary);
                }
            }
            // A refresh that overlaps the cache (skipped > 0, which also guarantees cached is
            // non-null) keeps the earlier backfill position instead of restarting just below the
            // new page. With a stored position of 300 and pageFirst 900, nextBeforeUid becomes
            // 300; a stored 0 keeps the history marked complete.
            if (!paging && start > 1 && result.skipped > 0) {
                long remaining = 0L;
                if (cached.folder.nextBeforeUid != null) {
                    remaining = cached.folder.nextBeforeUid;
                } else if (cached.folder.count > cached.messages.size()) {
                    remaining = known.keySet().stream().min(Long::compareTo).get();
                }
                // Only a position below this page replaces pageFirst, so the mark never points
                // into or above the fetched page.
                if (remaining < pageFirst) info.nextBeforeUid = remaining;
            }
            info.lastSuccessAt = System.currentTimeMillis();
            operation.check();
            // Progress gets the folder result and the page length as its total.
            if (progress != null) progress.update(result, page.length);
            return result;
        } finally {
            operation.unwatch(resource);
            resource.close();
        }
    }

    /**
     * Builds a list summary from the envelope already fetched; decode turns encoded subject words
     * into text and addresses flattens From and To into display strings. getSize returns -1 when
     * the size is unknown, hence the clamp to 0, and the snippet stays empty.
     */
    private static MailDirectData.Summary summary(
            String role,
            long uidValidity,
            long uid,
            Message message) throws Exception {
        MailDirectData.Summary summary = new MailDirectData.Summary();
        summary.mailbox = role;
        summary.uidValidity = uidValidity;
        summary.uid = uid;
        summary.subject = decode(message.getSubject());
        summary.from = addresses(message.getFrom());
        summary.to = addresses(message.getRecipients(Message.RecipientType.TO));
        Date sent = message.getSentDate();
        Date received = message.getReceivedDate();
        summary.sentAt = sent == null ? null : sent.getTime();
        summary.internalDate = received == null ? null : received.getTime();
        summary.size = Math.max(0, message.getSize());
        summary.snippet = "";
        summary.unread = !message.isSet(Flags.Flag.SEEN);
        return summary;
    }

    /**
     * Loads one message for display, checking that the folder's UIDVALIDITY still equals the
     * caller's so the UID refers to the same message. It gathers headers, body text, the first
     * HTML part, attachment metadata and up to 100 remote URLs, then marks an unread message seen.
     */
    MailDirectData.Detail message(
            MailDirectData.Account account,
            String role,
            long uidValidity,
            long uid,
            MailDirectOperation operation) throws Exception {
        MailDirectData.Detail result;
        // Read-write because reading an unread message sets its SEEN flag below.
        FolderAccess access = open(account, role, Folder.READ_WRITE, operation);
        try {
            if (access.uids.getUIDValidity() != uidValidity) {
                throw new MailDirectError(
                        "MAIL_UIDVALIDITY_CHANGED",
                        "UIDVALIDITY changed; refresh the folder before opening this message");
            }
            Message message = access.uids.getMessageByUID(uid);
            if (message == null) {
                throw new MailDirectError("MESSAGE_NOT_FOUND", "Message was not found in this folder");
            }
            FetchProfile profile = new FetchProfile();
            profile.add(FetchProfile.Item.ENVELOPE);
            profile.add(FetchProfile.Item.CONTENT_INFO);
            profile.add("Message-ID");
            profile.add("In-Reply-To");
            profile.add(FetchProfile.Item.FLAGS);
            profile.add(FetchProfile.Item.SIZE);
            access.folder.fetch(new Message[] {message}, profile);
            result = new MailDirectData.Detail();
            result.mailbox = role;
            result.uidValidity = uidValidity;
            result.uid = uid;
            result.subject = decode(message.getSubject());
            addAddresses(result.from, message.getFrom());
            addAddresses(result.to, message.getRecipients(Message.RecipientType.TO));
            addAddresses(result.cc, message.getRecipients(Message.RecipientType.CC));
            addAddresses(result.replyTo, message.getReplyTo());
            Date date = message.getSentDate();
            result.date = date == null ? null : date.getTime();
            result.size = Math.max(0, message.getSize());
            if (message instanceof MimeMessage) {
                result.messageId = ((MimeMessage) message).getMessageID();
                result.inReplyTo = ((MimeMessage) message).getHeader("In-Reply-To", null);
            }
            BodyAccumulator body = new BodyAccumulator();
            readPart(message, body);
            result.text = body.text.toString();
            result.html = body.html;
            // When no text/plain part was found, the HTML with tags and a few entities stripped
            // becomes the text.
            if (result.text.isEmpty() && result.html != null) {
                result.text = htmlToText(result.html);
            }
            result.attachments.addAll(body.attachments);
            if (result.html != null) {
                Matcher matcher = REMOTE_URL.matcher(result.html);
                while (matcher.find() && result.remoteUrls.size() < 100) {
                    result.remoteUrls.add(matcher.group(1));
                }
            }
            result.unread = !message.isSet(Flags.Flag.SEEN);
            // The body is published through the operation before SEEN is set on the server.
            if (result.unread) {
                operation.publishBody(result);
                message.setFlag(Flags.Flag.SEEN, true);
            }
            // The returned detail always reports the message as read.
            result.unread = false;
        } finally {
            operation.unwatch(access.folderResource);
            operation.unwatch(access.storeResource);
            // Closing runs on READER_CLEANUP so the caller does not wait for IMAP close and
            // logout; the folder is closed first, and the store is closed even if the folder close
            // throws.
            READER_CLEANUP.execute(() -> {
                try {
                    access.folderResource.close();
                } catch (Exception ignored) {
                } finally {
                    try {
                        access.storeResource.close();
                    } catch (Exception ignored) {
                    }
                }
            });
        }
        return result;
    }

    /**
     * Downloads one attachment by its zero-based index in the same numbering that message()
     * returns in AttachmentMeta.index. The folder is opened read-only as nothing is written to it.
     */
    MailDirectData.AttachmentPayload attachment(
            MailDirectData.Account account,
            String role,
            long uidValidity,
            long uid,
            int wanted,
            MailDirectOperation operation) throws Exception {
        MailDirectData.AttachmentPayload result;
        FolderAccess access = open(account, role, Folder.READ_ONLY, operation);
        try {
            if (access.uids.getUIDValidity() != uidValidity) {
                throw new MailDirectError(
                        "MAIL_UIDVALIDITY_CHANGED",
                        "UIDVALIDITY changed; refresh the folder before reading this attachment");
            }
            Message message = access.uids.getMessageByUID(uid);
            if (message == null) {
                throw new MailDirectError("MESSAGE_NOT_FOUND", "Message was not found in this folder");
            }
            AttachmentFinder finder = new AttachmentFinder(wanted);
            findAttachment(message, finder);
            if (finder.part == null) {
                throw new MailDirectError("INVALID_INPUT", "Attachment was not found in this message");
            }
            // Early refusal from the declared size; a size of -1 for unknown passes here and is
            // caught while streaming.
            if (finder.part.getSize() > MAX_ATTACHMENT_BYTES) {
                throw new MailDirectError(
                        "ATTACHMENT_TOO_LARGE",
                        "Attachment exceeds the 8 MiB download limit");
            }
            byte[] content = readBounded(finder.part.getInputStream(), MAX_ATTACHMENT_BYTES);
            result = new MailDirectData.AttachmentPayload();
            result.meta = finder.meta;
            // The declared part size can differ from the bytes actually read, so the metadata
            // reports the real length.
            result.meta.size = content.length;
            result.content = content;
        } finally {
            access.close(operation);
        }
        return result;
    }

    /**
     * Builds the outgoing MIME message on an SMTP session for the account and serializes it,
     * rejecting it above 2 MiB. The recipient field is trimmed and must not be blank; To and CC
     * are parsed with strict address rules.
     */
    Prepared prepare(
            MailDirectData.Account account,
            MailDirectData.Draft draft) throws Exception {
        MailDirectData.Endpoint endpoint = endpoints(account).smtp;
        Session session = session(endpoint.implicitTls ? "smtps" : "smtp", endpoint, account);
        MimeMessage message = new MimeMessage(session);
        // The account label becomes the From display name, encoded in UTF-8.
        message.setFrom(new InternetAddress(account.email, account.label, StandardCharsets.UTF_8.name()));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(required(draft.to, "Recipient"), true));
        if (!draft.cc.trim().isEmpty()) {
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(draft.cc.trim(), true));
        }
        message.setSubject(draft.subject == null ? "" : draft.subject, StandardCharsets.UTF_8.name());
        message.setText(draft.body == null ? "" : draft.body, StandardCharsets.UTF_8.name());
        message.setSentDate(new Date());
        // saveChanges fills in the MIME headers before the size checks and serialization.
        message.saveChanges();
        if (message.getSize() > 2_097_152) {
            throw new MailDirectError("INVALID_INPUT", "Message exceeds the 2 MiB compose limit");
        }
        // These bytes are both checked against the limit and kept for the Sent copy, so the copy
        // matches what was composed.
        byte[] raw = bytes(message);
        if (raw.length > 2_097_152) {
            throw new MailDirectError("INVALID_INPUT", "Message exceeds the 2 MiB compose limit");
        }
        return new Prepared(session, message, raw);
    }

    /**
     * Sends a prepared message, then files its raw bytes in Sent. A failure to connect is mapped
     * through MailDirectError.from; a failure once sendMessage has started is reported as
     * SEND_OUTCOME_UNKNOWN, because the server may already have accepted the message.
     */
    MailDirectData.SendResult send(
            MailDirectData.Account account,
            Prepared prepared,
            MailDirectOperation operation) throws Exception {
        MailDirectData.Endpoint endpoint = endpoints(account).smtp;
        String protocol = endpoint.implicitTls ? "smtps" : "smtp";
        Transport transport = prepared.session.getTransport(protocol);
        MailDirectOperation.Resource resource = () -> {
            try { transport.close(); } catch (MessagingException ignored) {}
        };
        operation.watch(resource);
        try {
            try {
                transport.connect(endpoint.host,
                        endpoint.port,
                        endpoint.username == null ? account.email : endpoint.username,
                        endpoint.password == null ? account.credential : endpoint.password);
            } catch (Exception failure) {
                throw MailDirectError.from(failure);
            }
            try {
                // Envelope recipients are every To and CC address on the message.
                transport.sendMessage(prepared.message, prepared.message.getAllRecipients());
            } catch (Exception failure) {
                throw new MailDirectError(
                        "SEND_OUTCOME_UNKNOWN",
                        "SMTP outcome is unknown; check Sent before composing a new message",
                        true,
                        failure);
            }
        } finally {
            operation.unwatch(resource);
            resource.close();
        }
        // Reached only after sendMessage returned, and the SMTP connection is already closed
        // before the IMAP append starts.
        MailDirectData.SendResult result = new MailDirectData.SendResult();
        result.outcome = "sent";
        try {
            // A failed Sent copy does not fail the send; the result reports sent with the copy
            // pending.
            appendRaw(account, prepared.raw, operation);
            result.sentCopy = "saved";
        } catch (Exception failure) {
            // Thread.interrupted clears the flag as it reads it, so it is set again here to keep a
            // cancellation during the append visible to the caller.
            if (Thread.interrupted()) Thread.currentThread().interrupt();
            result.sentCopy = "pending";
            result.code = "MAIL_SENT_COPY_PENDING";
            result.detail = "Message was sent; only its Sent-folder copy is pending";
        }
        return result;
    }

    /**
     * Appends a serialized message to the account's Sent folder over its own IMAP connection,
     * marked as seen. A missing Sent folder surfaces as a MessagingException.
     */
    void appendRaw(MailDirectData.Account account, byte[] raw, MailDirectOperation operation)
            throws Exception {
        MailDirectData.Endpoint endpoint = endpoints(account).imap;
        String protocol = endpoint.implicitTls ? "imaps" : "imap";
        Session session = session(protocol, endpoint, account);
        Store store = session.getStore(protocol);
        MailDirectOperation.Resource resource = () -> {
            try { store.close(); } catch (MessagingException ignored) {}
        };
        operation.watch(resource);
        try {
            store.connect(endpoint.host,
                    endpoint.port,
                    endpoint.username == null ? account.email : endpoint.username,
                    endpoint.password == null ? account.credential : endpoint.password);
            Folder folder = sentFolder(store);
            if (folder == null) throw new MessagingException("No Sent folder advertised");
            // Parses the stored bytes back into a message on this session so the appended copy is
            // the same content that was sent.
            MimeMessage message = new MimeMessage(session, new ByteArrayInputStream(raw));
            message.setFlag(Flags.Flag.SEEN, true);
            folder.appendMessages(new Message[] { message });
        } finally {
            operation.unwatch(resource);
            resource.close();
        }
    }

    /**
     * Looks first for a folder carrying the \Sent special-use attribute anywhere in the hierarchy,
     * then falls back to a fixed list of common names, taking the first that exists; null when
     * neither finds one.
     */
    private static Folder sentFolder(Store store) throws MessagingException {
        for (Folder folder : store.getDefaultFolder().list("*")) {
            if (folder instanceof IMAPFolder) {
                for (String attribute : ((IMAPFolder) folder).getAttributes()) {
                    if (attribute.equalsIgnoreCase("\\Sent")) return folder;
                }
            }
        }
        for (String name : new String[] { "Sent", "Sent Items", "Sent Messages", "已发送" }) {
            Folder folder = store.getFolder(name);
            if (folder.exists()) return folder;
        }
        return null;
    }

    /**
     * Connects a store and opens one folder in the given mode, returning both with their close
     * actions registered on the operation; the caller owns them and must unwatch and close both.
     * On any failure everything opened so far is unwatched and closed before the exception is
     * rethrown.
     */
    private FolderAccess open(
            MailDirectData.Account account,
            String role,
            int mode,
            MailDirectOperation operation) throws Exception {
        MailDirectData.Endpoint endpoint = endpoints(account).imap;
        String protocol = endpoint.implicitTls ? "imaps" : "imap";
        Session session = session(protocol, endpoint, account);
        Store store = session.getStore(protocol);
        MailDirectOperation.Resource storeResource = () -> {
            try { store.close(); } catch (MessagingException ignored) {}
        };
        operation.watch(storeResource);
        MailDirectOperation.Resource folderResource = null;
        try {
            store.connect(endpoint.host,
                    endpoint.port,
                    endpoint.username == null ? account.email : endpoint.username,
                    endpoint.password == null ? account.credential : endpoint.password);
            Folder folder = store.getFolder(role);
            folderResource = () -> {
                try {
                    if (folder.isOpen()) folder.close(false);
                } catch (MessagingException ignored) {}
            };
            // Watched before open so a cancel can close a folder whose open is still in progress.
            operation.watch(folderResource);
            folder.open(mode);
            if (!(folder instanceof UIDFolder)) {
                throw new MailDirectError("PROTOCOL_ERROR", "This IMAP folder does not support stable UIDs");
            }
            return new FolderAccess(store, folder, storeResource, folderResource);
        } catch (Exception failure) {
            if (folderResource != null) {
                operation.unwatch(folderResource);
                folderResource.close();
            }
            operation.unwatch(storeResource);
            storeResource.close();
            throw failure;
        }
    }

    interface SyncProgress {
        /**
         * total is the number of messages in the page just synced for this folder.
         */
        void update(MailDirectData.SyncFolder folder, int total) throws Exception;
    }

    private static final class FolderAccess {
        final Store store;
        final Folder folder;
        final UIDFolder uids;
        final MailDirectOperation.Resource storeResource;
        final MailDirectOperation.Resource folderResource;

        FolderAccess(Store store, Folder folder,
                MailDirectOperation.Resource storeResource,
                MailDirectOperation.Resource folderResource) {
            this.store = store;
            this.folder = folder;
            this.uids = (UIDFolder) folder;
            this.storeResource = storeResource;
            this.folderResource = folderResource;
        }

        /**
         * Unwatches both before closing, and closes the folder before the store it belongs to.
         */
        void close(MailDirectOperation operation) throws Exception {
            operation.unwatch(folderResource);
            operation.unwatch(storeResource);
            folderResource.close();
            storeResource.close();
        }
    }

    /**
     * Carries the session so the transport in send uses the same SASL settings the message was
     * built with, and the raw bytes that appendRaw files in Sent.
     */
    static final class Prepared {
        final Session session;
        final MimeMessage message;
        final byte[] raw;

        Prepared(Session session, MimeMessage message, byte[] raw) {
            this.session = session;
            this.message = message;
            this.raw = raw;
        }
    }

    /**
     * html keeps only the first HTML part; attachmentIndex is the next index to hand out.
     */
    private static final class BodyAccumulator {
        final StringBuilder text = new StringBuilder();
        String html;
        final List<MailDirectData.AttachmentMeta> attachments = new ArrayList<>();
        int attachmentIndex;
    }

    /**
     * index counts attachment parts passed so far; part and meta are set once that count equals
     * wanted.
     */
    private static final class AttachmentFinder {
        final int wanted;
        int index;
        Part part;
        MailDirectData.AttachmentMeta meta;

        AttachmentFinder(int wanted) { this.wanted = wanted; }
    }

    /**
     * Depth-first walk that fills the accumulator. A non-multipart part that looks like an
     * attachment is listed as one even when it is text, so a text/plain file with a filename never
     * lands in the body. A multipart whose content is not a Multipart object is skipped.
     */
    private static void readPart(Part part, BodyAccumulator target) throws Exception {
        String disposition = part.getDisposition();
        if (!part.isMimeType("multipart/*") && isAttachment(part, disposition)) {
            target.attachments.add(attachmentMeta(part, target.attachmentIndex++));
        } else if (part.isMimeType("multipart/*")) {
            Object content = part.getContent();
            if (content instanceof Multipart) {
                Multipart multipart = (Multipart) content;
                for (int index = 0; index < multipart.getCount(); index++) {
                    readPart(multipart.getBodyPart(index), target);
                }
            }
        } else if (part.isMimeType("text/plain")) {
            String value = textContent(part);
            // Text parts after the first are joined with a newline only while no HTML part has
            // been seen; plain "a" then plain "b" give "a\nb".
            if (target.text.length() == 0) target.text.append(value);
            else if (target.html == null) target.text.append('\n').append(value);
        } else if (part.isMimeType("text/html")) {
            if (target.html == null) target.html = textContent(part);
        } else if (isAttachment(part, disposition)) {
            target.attachments.add(attachmentMeta(part, target.attachmentIndex++));
        }
    }

    private static String textContent(Part part) throws Exception {
        Object raw = part.getContent();
        // Content that is not a String is turned into text with String.valueOf before the length
        // check.
        String text = raw instanceof String ? (String) raw : String.valueOf(raw);
        if (text.length() > MAX_BODY_CHARS) {
            throw new MailDirectError("PROTOCOL_ERROR", "Message body exceeds the 2 MiB reading limit");
        }
        return text;
    }

    /**
     * A part counts as an attachment with an attachment disposition, a non-empty filename, or an
     * inline disposition plus a Content-ID, as for an inline image. An inline part with neither
     * filename nor Content-ID counts as body.
     */
    private static boolean isAttachment(Part part, String disposition) throws MessagingException {
        return "attachment".equalsIgnoreCase(disposition)
                || (part.getFileName() != null && !part.getFileName().isEmpty())
                || ("inline".equalsIgnoreCase(disposition) && part.getHeader("Content-ID") != null);
    }

    private static MailDirectData.AttachmentMeta attachmentMeta(Part part, int index)
            throws Exception {
        MailDirectData.AttachmentMeta meta = new MailDirectData.AttachmentMeta();
        meta.index = index;
        meta.filename = decode(part.getFileName());
        // decode turns a null filename into an empty string, so nameless parts get a 1-based name:
        // index 0 gives attachment-1.
        if (meta.filename.isEmpty()) meta.filename = "attachment-" + (index + 1);
        // Parameters are dropped and the type lowercased: "Image/PNG; name=a.png" becomes
        // "image/png".
        meta.contentType = baseContentType(part.getContentType());
        meta.size = Math.max(0, part.getSize());
        meta.inline = "inline".equalsIgnoreCase(part.getDisposition());
        String[] contentIds = part.getHeader("Content-ID");
        if (contentIds != null && contentIds.length > 0) {
            // Every angle bracket is removed, so <img1@host> becomes img1@host.
            meta.contentId = contentIds[0].replaceAll("[<>]", "");
        }
        return meta;
    }

    /**
     * Same walk order and attachment test as readPart, so index here matches AttachmentMeta.index.
     * The checks at the top and after each child stop the walk once the wanted part is found.
     */
    private static void findAttachment(Part part, AttachmentFinder finder) throws Exception {
        if (finder.part != null) return;
        String disposition = part.getDisposition();
        if (!part.isMimeType("multipart/*") && isAttachment(part, disposition)) {
            if (finder.index == finder.wanted) {
                finder.part = part;
                finder.meta = attachmentMeta(part, finder.index);
            }
            finder.index++;
        } else if (part.isMimeType("multipart/*")) {
            Object content = part.getContent();
            if (content instanceof Multipart) {
                Multipart multipart = (Multipart) content;
                for (int index = 0; index < multipart.getCount(); index++) {
                    findAttachment(multipart.getBodyPart(index), finder);
                    if (finder.part != null) return;
                }
            }
        } else if (isAttachment(part, disposition)) {
            if (finder.index == finder.wanted) {
                finder.part = part;
                finder.meta = attachmentMeta(part, finder.index);
            }
            finder.index++;
        }
    }

    /**
     * Reads in 16 KiB chunks and refuses before writing any chunk that would push the total past
     * limit, so exactly limit bytes are accepted and the buffer never grows beyond it. The stream
     * is closed on success and on error.
     */
    private static byte[] readBounded(InputStream input, int limit) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (output.size() + read > limit) {
                    throw new MailDirectError(
                            "ATTACHMENT_TOO_LARGE",
                            "Attachment exceeds the 8 MiB download limit");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally {
            input.close();
        }
    }

    private static byte[] bytes(MimeMessage message) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        message.writeTo(output);
        return output.toByteArray();
    }

    /**
     * Returns the trimmed value; null or blank fails with "<label> is required".
     */
    private static String required(String value, String label) throws MailDirectError {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty()) throw new MailDirectError("INVALID_INPUT", label + " is required");
        return clean;
    }

    /**
     * Missing types default to application/octet-stream.
     */
    private static String baseContentType(String contentType) {
        return contentType == null || contentType.isEmpty()
                ? "application/octet-stream"
                : contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Decodes RFC 2047 encoded words; null becomes an empty string, and text that fails to decode
     * is returned unchanged.
     */
    private static String decode(String value) {
        if (value == null) return "";
        try {
            return MimeUtility.decodeText(value);
        } catch (Exception ignored) {
            return value;
        }
    }

    private static String addresses(Address[] values) {
        // Joins all addresses into one Unicode display string; null gives an empty string.
        return values == null ? "" : InternetAddress.toUnicodeString(values);
    }

    /**
     * Addresses that are not InternetAddress keep their string form with an empty display name;
     * getPersonal may return null for the others.
     */
    private static void addAddresses(List<MailDirectData.Address> target, Address[] values) {
        if (values == null) return;
        for (Address value : values) {
            if (value instanceof InternetAddress) {
                InternetAddress address = (InternetAddress) value;
                target.add(new MailDirectData.Address(address.getPersonal(), address.getAddress()));
            } else {
                target.add(new MailDirectData.Address("", value.toString()));
            }
        }
    }

    /**
     * &amp; is replaced last so an escaped entity stays literal: "&amp;lt;" becomes "&lt;", not
     * "<".
     */
    private static String htmlToText(String html) {
        return HTML_TAG.matcher(html).replaceAll("")
                .replace("&nbsp;", " ")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&amp;", "&")
                .trim();
    }
}
