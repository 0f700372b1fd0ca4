/*
 * Pins down how MailDirectError.from turns a thrown error into a code string, searching its cause
 * chain and a MessagingException's next exception, and that it passes its own errors through
 * unchanged.
 */
package com.ralsatix.app;

import static org.junit.Assert.*;

import jakarta.mail.*;

import java.io.*;
import java.net.*;
import java.util.concurrent.*;

import javax.net.ssl.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MailDirectPluginTest.Runner.class)
public class MailDirectErrorTest {
  static String code(Throwable error) {
    return MailDirectError.from(error).code;
  }

  @Test
  public void fromMapsCauseChainsInOrder() {
    assertEquals("MAIL_DIRECT_CANCELLED", code(new CancellationException()));
    assertEquals("TLS_UNTRUSTED", code(new MessagingException("x", new IOException(new SSLHandshakeException("no")))));
    assertEquals("MAIL_TRAFFIC_LIMIT", code(new MessagingException("550 Traffic limit exceeded")));
    assertEquals("AUTH_FAILED", code(new AuthenticationFailedException("bad password")));
    // The ConnectException cause outranks the AuthenticationFailedException around it, so the
    // chain is searched before the outer type decides the code.
    assertEquals("UNREACHABLE", code(new AuthenticationFailedException("x", new ConnectException())));
    assertEquals("MAIL_DNS_UNAVAILABLE", code(new MessagingException("x", new UnknownHostException("h"))));
    assertEquals("MAIL_DNS_RESTRICTED", code(new MessagingException("x", new IOException("Mail requires a public server"))));
    MessagingException next = new MessagingException("outer");
    next.setNextException(new ConnectException());
    assertEquals("UNREACHABLE", code(next));
    assertEquals("PROTOCOL_ERROR", code(new MessagingException("BAD")));
    // The two IOExceptions name each other as cause; the walk still ends, and the looped chain
    // lands on UNREACHABLE.
    IOException loop = new IOException("a");
    IOException back = new IOException("b", loop);
    loop.initCause(back);
    assertEquals("UNREACHABLE", code(loop));
    MailDirectError own = new MailDirectError("X", "y");
    assertEquals(own, MailDirectError.from(own));
    // An error with no known mapping still gets this generic message.
    assertEquals("Native mail operation failed", MailDirectError.from(new IllegalStateException()).getMessage());
  }
}
