/*
 * Turns any failure from a mail operation into a MailDirectError carrying a stable string code, a
 * short message and the original cause. from() passes existing MailDirectErrors and cancellations
 * straight through. It then walks the cause chain, so a wrapped TLS, DNS, address-policy or
 * connection failure takes precedence over the outer exception type, and it falls back to the
 * outer type only when no link matched. The DNS and address-policy cases are recognized by the
 * exact messages that MailDirectPublicSocket throws, so those strings must stay in step.
 */
package com.ralsatix.app;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.MessagingException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLException;

final class MailDirectError extends Exception {
  static final String BUSY = "MAIL_DIRECT_BUSY";
  static final String CANCELLED = "MAIL_DIRECT_CANCELLED";
  static final String TLS_UNSUPPORTED = "TLS_UNSUPPORTED";
  static final String TLS_UNTRUSTED = "TLS_UNTRUSTED";
  static final String UNREACHABLE = "UNREACHABLE";
  static final String AUTH_FAILED = "AUTH_FAILED";
  static final String INVALID_INPUT = "INVALID_INPUT";
  static final String ACCOUNT_NOT_FOUND = "ACCOUNT_NOT_FOUND";
  static final String ATTACHMENT_TOO_LARGE = "ATTACHMENT_TOO_LARGE";
  static final String PROTOCOL_ERROR = "PROTOCOL_ERROR";
  static final String SEND_UNKNOWN = "SEND_OUTCOME_UNKNOWN";
  static final String DIRECT_GRANT_INVALID = "DIRECT_GRANT_INVALID";
  static final String MESSAGE_NOT_FOUND = "MESSAGE_NOT_FOUND";
  static final String SENT_COPY_PENDING = "MAIL_SENT_COPY_PENDING";
  static final String UIDVALIDITY_CHANGED = "MAIL_UIDVALIDITY_CHANGED";
  static final String UIDVALIDITY_UNAVAILABLE = "MAIL_UIDVALIDITY_UNAVAILABLE";
  /**
   * Holds one of the constants above or one of the codes built inline in from();
   * sendOutcomeUnknown becomes true only through the four-argument constructor.
   */
  final String code;
  final boolean sendOutcomeUnknown;

  MailDirectError(String code, String message) {
    this(code, message, false, null);
  }

  MailDirectError(String code, String message, Throwable cause) {
    this(code, message, false, cause);
  }

  MailDirectError(String code, String message, boolean sendOutcomeUnknown, Throwable cause) {
    super(message, cause);
    this.code = code;
    this.sendOutcomeUnknown = sendOutcomeUnknown;
  }

  static MailDirectError cancelled() {
    return new MailDirectError(CANCELLED, "Mail request cancelled");
  }

  static MailDirectError from(Throwable throwable) {
    if (throwable instanceof MailDirectError) return (MailDirectError) throwable;
    if (throwable instanceof CancellationException
        || throwable instanceof InterruptedException) return cancelled();
    if (throwable instanceof SSLException) {
      return new MailDirectError(TLS_UNTRUSTED, "Mail provider TLS certificate or hostname verification failed", throwable);
    }
    boolean auth = false;
    // The identity-based set ends the walk when a cause chain loops back on itself, and equals()
    // overrides on exceptions cannot merge distinct links.
    Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    Throwable current = throwable;
    while (current != null && seen.add(current)) {
      if (current instanceof SSLException) {
        return new MailDirectError(TLS_UNTRUSTED, "Mail provider TLS certificate or hostname verification failed", throwable);
      }
      if (current instanceof MessagingException) {
        // String.valueOf turns a null message into the text null, so the phrase check never
        // throws; lowercasing with the root locale lets the English phrases match in any case.
        String message = String.valueOf(current.getMessage()).toLowerCase(Locale.ROOT);
        if (message.contains("流量超限") || message.contains("流量使用已超过上限")
            || message.contains("traffic limit exceeded") || message.contains("traffic quota exceeded")) {
          return new MailDirectError("MAIL_TRAFFIC_LIMIT", "Mail provider reported a traffic limit", throwable);
        }
      }
      // A rejected login only sets a flag, so a DNS, address or connection failure deeper in the
      // chain still wins; AUTH_FAILED is returned only after the whole chain has been checked.
      if (current instanceof AuthenticationFailedException) auth = true;
      if (current instanceof UnknownHostException || "Public mail DNS unavailable".equals(current.getMessage())) return new MailDirectError("MAIL_DNS_UNAVAILABLE", "Cannot resolve the mail server", throwable);
      // Example: a MessagingException whose cause is an IOException with exactly this message maps
      // to MAIL_DNS_RESTRICTED on the loop's second pass.
      if ("Mail requires a public server".equals(current.getMessage())) return new MailDirectError("MAIL_DNS_RESTRICTED", "Mail server resolved to a restricted address", throwable);
      if (current instanceof SocketTimeoutException || current instanceof ConnectException) return new MailDirectError(UNREACHABLE, "Mail provider is unreachable", throwable);
      Throwable next = current.getCause();
      // MessagingException can keep its chained failure in getNextException rather than getCause;
      // that link is followed only when getCause is null.
      if (next == null && current instanceof MessagingException) next = ((MessagingException) current).getNextException();
      current = next;
    }
    if (auth) return new MailDirectError(AUTH_FAILED, "Mail provider rejected login", throwable);
    if (throwable instanceof SocketTimeoutException) return new MailDirectError(UNREACHABLE, "Mail provider timed out", throwable);
    if (throwable instanceof SocketException || throwable instanceof IOException) {
      return new MailDirectError(UNREACHABLE, "Mail provider is unreachable", throwable);
    }
    if (throwable instanceof MessagingException) return new MailDirectError(PROTOCOL_ERROR, "Mail provider returned a protocol error", throwable);
    return new MailDirectError(PROTOCOL_ERROR, "Native mail operation failed", throwable);
  }
}
