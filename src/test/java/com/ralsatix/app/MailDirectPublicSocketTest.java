/*
 * Checks the public-address rules of MailDirectPublicSocket: which resolved addresses it will
 * connect to, when a provider host needs its own DNS lookup, and that its sockets refuse a name
 * resolving to this machine.
 */
package com.ralsatix.app;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MailDirectPluginTest.Runner.class)
public class MailDirectPublicSocketTest {
  /**
   * getByAddress builds the address without a DNS lookup.
   */
  static InetAddress ip(int a, int b, int c, int d) throws Exception {
    return InetAddress.getByAddress(new byte[] {(byte) a, (byte) b, (byte) c, (byte) d});
  }

  @Test
  public void everyResolvedAddressMustBePublic() throws Exception {
    InetAddress open = ip(93, 184, 216, 34);
    assertEquals(open, MailDirectPublicSocket.publicTarget(new InetAddress[] {open}));
    // One private address among public ones refuses the whole set.
    try { MailDirectPublicSocket.publicTarget(new InetAddress[] {open, ip(10, 0, 0, 1)}); fail(); }
    catch (IOException e) { assertEquals("Mail requires a public server", e.getMessage()); }
    assertTrue(MailDirectPublicSocket.needsProviderDns("imap.em.dingtalk.com", new InetAddress[] {ip(198, 19, 0, 1)}));
    assertFalse(MailDirectPublicSocket.needsProviderDns("imap.em.dingtalk.com", new InetAddress[] {ip(198, 19, 0, 1), open}));
    assertFalse(MailDirectPublicSocket.needsProviderDns("imap.corp.net", new InetAddress[] {ip(198, 18, 0, 1)}));
  }

  @Test
  public void aNameThatResolvesToThisMachineIsRefusedBeforeConnecting() throws Exception {
    MailDirectPublicSocket factory = new MailDirectPublicSocket("imap.mail.test", 993);
    try (Socket socket = factory.createSocket()) {
      // The socket aims at the factory's own host, so even a null endpoint reaches the name check,
      // which from() maps to MAIL_DNS_RESTRICTED.
      socket.connect(null);
      fail();
    } catch (IOException e) {
      assertEquals("MAIL_DNS_RESTRICTED", MailDirectError.from(e).code);
    }
    try { factory.createSocket("imap.mail.test", 993); fail(); } catch (IOException expected) {}
  }
}
