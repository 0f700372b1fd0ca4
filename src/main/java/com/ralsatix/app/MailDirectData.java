/*
 * Data holders for direct mail access: accounts with optional manual IMAP and SMTP endpoints,
 * folder sync state, message summaries and details, drafts, outbox entries, send results and
 * attachments. Apart from constructor defaults and one credential check in Endpoint, the classes
 * carry no behaviour and most fields are mutable.
 */
package com.ralsatix.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class MailDirectData {
    private MailDirectData() {}

    static List<Summary> immutableSummaries(List<Summary> value) {
        // Returns a read-only view, not a copy: later changes to the passed list still show
        // through it.
        return Collections.unmodifiableList(value);
    }

    static final class Account {
        final String id; final String email; final String label;
        final String providerHint; final String credential;
        final String authMethod;
        final Endpoints manual;

        Account(String id, String email, String label, String hint, String credential) {
            // Shorter constructors default the auth method to password and the manual endpoints to
            // null.
            this(id, email, label, hint, credential, "password");
        }
        Account(String id, String email, String label, String hint, String credential, String authMethod) {
            this(id, email, label, hint, credential, authMethod, null);
        }
        Account(
            String id,
            String email,
            String label,
            String hint,
            String credential,
            String authMethod,
            Endpoints manual
        ) {
            this.manual = manual;
            this.id = id;
            this.email = email;
            // Label and provider hint become empty strings for null; id, email and credential are
            // kept as given.
            this.label = label == null ? "" : label;
            this.providerHint = hint == null ? "" : hint;
            this.credential = credential;
            // A null or blank auth method becomes password; any other value is kept untrimmed.
            this.authMethod = authMethod == null || authMethod.trim().isEmpty()
                ? "password"
                : authMethod;
        }
    }
    static final class Endpoints {
        final Endpoint imap; final Endpoint smtp;
        Endpoints(Endpoint imap, Endpoint smtp) {
            this.imap = imap; this.smtp = smtp;
        }
    }
    static final class Endpoint {
        final String host; final int port; final boolean implicitTls;
        final boolean starttls; final String username; final String password;

        Endpoint(String host, int port, boolean implicitTls) {
            this(host, port, implicitTls, null, null);
        }
        Endpoint(String host, int port, boolean implicitTls, String username, String password) {
            // Without an explicit STARTTLS choice it is the opposite of implicit TLS, so these
            // constructors never reach the plaintext check.
            this(host, port, implicitTls, !implicitTls, username, password);
        }
        Endpoint(
            String host,
            int port,
            boolean implicitTls,
            boolean starttls,
            String username,
            String credential
        ) {
            // Only a connection with neither TLS mode must carry a username and a non-empty
            // credential; e.g. port 143 with both flags false and a null username throws.
            if (!implicitTls && !starttls && (username == null || credential == null || credential.isEmpty())) {
                throw new IllegalArgumentException("Explicit local login required");
            }
            this.starttls = starttls;
            // The credential parameter is stored in the password field.
            this.username = username; this.password = credential; this.host = host;
            this.port = port; this.implicitTls = implicitTls;
        }
    }
    static final class Folder {
        /**
         * Boxed Long fields may be null; primitive counters start at 0.
         */
        String path; Long uidValidity; long cursor; long count; long unread;
        Long nextBeforeUid; Long lastSuccessAt; String lastError;
    }
    static final class Summary {
        String mailbox; long uid; long uidValidity; Long internalDate; Long sentAt; long size;
        String subject = "";
        String from = "";
        String to = "";
        boolean unread; String snippet = "";
        /**
         * The key is the uid alone, so summaries from different mailboxes or uid validity values
         * can share a key.
         */
        long key() { return uid; }
    }
    static final class SyncFolder {
        Folder folder; final List<Summary> messages = new ArrayList<>();
        int fetched; int skipped; int inserted; boolean rebuilt;
    }
    static final class Draft {
        /**
         * Text fields start as empty strings, not null.
         */
        String id = ""; String to = ""; String cc = ""; String subject = "";
        String body = "";
    }
    static final class SendResult {
        String outcome; String sentCopy; String code; String detail;
    }
    static final class Outbox {
        String id; String accountId; String state; String sentCopy;
        long createdAt;
        String subject = ""; boolean hasRaw; String detail;
    }
    static final class Address {
        final String name; final String address;
        Address(String name, String address) {
            this.name = name != null ? name : "";
            // Null parts become empty strings, so readers never see null here.
            this.address = address != null ? address : "";
        }
    }
    static final class Detail {
        String mailbox; long uid; long uidValidity; Long date;
        String subject = ""; final List<Address> from = new ArrayList<>();
        final List<Address> to = new ArrayList<>();
        final List<Address> cc = new ArrayList<>();
        final List<Address> replyTo = new ArrayList<>();
        /**
         * text defaults to empty while html, messageId and inReplyTo may stay null.
         */
        String messageId; String inReplyTo; String text = ""; String html;
        boolean unread; final List<String> remoteUrls = new ArrayList<>();
        long size;
        final List<AttachmentMeta> attachments = new ArrayList<>();
    }
    static final class AttachmentMeta {
        /**
         * Defaults hold until a filename and content type are set.
         */
        String filename = "attachment"; String contentType =
            "application/octet-stream";
        long size; boolean inline; String contentId; int index;
    }
    static final class AttachmentPayload {
        AttachmentMeta meta; byte[] content;
    }
}
