/*
 * Socket factory for mail connections whose sockets ignore the requested address and resolve the
 * configured host themselves. Every resolved address must pass MiniAppNetworkEngine.publicAddress,
 * and the socket connects to the first one on the configured port with no proxy. For the two hosts
 * checked in needsProviderDns, when system DNS returns only such addresses, A and AAAA records
 * come from a DNS-over-HTTPS JSON service instead. Failures are IOExceptions whose messages
 * MailDirectError.from maps to DNS codes.
 */
package com.ralsatix.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.ArrayList;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MailDirectPublicSocket extends SocketFactory {
  private final String host;
  private final int port;

  MailDirectPublicSocket(String host, int port) {
    this.host = host;
    this.port = port;
  }

  static InetAddress publicTarget(InetAddress[] addresses) throws IOException {
    if (addresses.length == 0) throw new IOException("Empty mail DNS response");
    // A single non-public address rejects the whole answer, not just that entry; the first address
    // is used only after every one passes.
    for (InetAddress address : addresses) {
      if (!MiniAppNetworkEngine.publicAddress(address)) throw new IOException("Mail requires a public server");
    }
    return addresses[0];
  }

  // True when a DingTalk mail host resolved only to addresses inside 198.18.0.0/15.
  static boolean needsProviderDns(String host, InetAddress[] addresses) {
    if ((!host.equals("imap.em.dingtalk.com") && !host.equals("smtp.em.dingtalk.com"))
        || addresses.length == 0) return false;
    for (InetAddress address : addresses) {
      byte[] raw = address.getAddress();
      if (raw.length != 4 || (raw[0] & 255) != 198
          || ((raw[1] & 255) != 18 && (raw[1] & 255) != 19)) return false;
    }
    return true;
  }

  private InetAddress resolve() throws IOException {
    InetAddress[] system = InetAddress.getAllByName(host);
    if (!needsProviderDns(host, system)) return publicTarget(system);
    HttpsURLConnection connection = (HttpsURLConnection) new URL(
      "https://dns.alidns.com/resolve?type=A&name=" + host).openConnection();
    // Redirects are not followed and both timeouts are five seconds, so a slow resolver fails the
    // connect attempt instead of hanging it.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(5000);
    try {
      if (connection.getResponseCode() != 200) throw new IOException("Public mail DNS unavailable");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (InputStream in = connection.getInputStream()) {
        byte[] chunk = new byte[2048]; int read;
        while ((read = in.read(chunk)) != -1) {
          // The response body is capped at 64 KiB, and a larger body fails as unavailable.
          if (out.size() + read > 64 * 1024) throw new IOException("Public mail DNS unavailable");
          out.write(chunk, 0, read);
        }
      }
      JSONObject response = new JSONObject(out.toString("UTF-8"));
      if (response.getInt("Status") != 0) throw new IOException("Public mail DNS unavailable");
      JSONArray answers = response.getJSONArray("Answer");
      ArrayList<InetAddress> addresses = new ArrayList<>();
      for (int i = 0; i < answers.length(); i += 1) {
        JSONObject answer = answers.getJSONObject(i); int type = answer.getInt("type");
        // Only A (1) and AAAA (28) answers are used and other records are skipped; an answer list
        // with neither type ends in the empty-response error.
        if (type != 1 && type != 28) continue; String data = answer.getString("data");
        // Record data must look like a literal address so InetAddress never starts a name lookup;
        // AAAA data must contain a colon and only hex digits and colons.
        if (type == 1 ? !data.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")
            : !data.contains(":") || !data.matches("[0-9a-fA-F:]+")) {
          throw new IOException("Public mail DNS unavailable");
        }
        InetAddress address;
        if (type == 1) {
          String[] parts = data.split("\\.");
          byte[] raw = new byte[4];
          for (int j = 0; j < 4; j += 1) {
            int value = Integer.parseInt(parts[j]);
            if (value > 255) throw new IOException("Public mail DNS unavailable");
            raw[j] = (byte) value;
          }
          address = InetAddress.getByAddress(raw);
        } else address = InetAddress.getByName(data);
        // Rejects a literal whose parsed size does not match its record type, such as AAAA data
        // that parses to a 4-byte address.
        if (address.getAddress().length != (type == 1 ? 4 : 16)) throw new IOException("Public mail DNS unavailable");
        addresses.add(address);
      }
      return publicTarget(addresses.toArray(new InetAddress[0]));
    } catch (JSONException | IllegalArgumentException error) {
      throw new IOException("Public mail DNS unavailable");
    } finally { connection.disconnect(); }
  }

  @Override public Socket createSocket() {
    return new Socket(Proxy.NO_PROXY) {
      @Override public void connect(SocketAddress endpoint, int timeout) throws IOException {
        // Resolution runs on every connect and the requested endpoint is discarded; only the port
        // given to the factory is used.
        super.connect(new InetSocketAddress(resolve(), port), timeout);
      }
      // The one-argument connect uses a 15-second timeout.
      @Override public void connect(SocketAddress endpoint) throws IOException { connect(endpoint, 15000); }
    };
  }

  /**
   * Only the unconnected createSocket() path works; every overload that takes a target fails.
   */
  @Override public Socket createSocket(String ignoredHost, int ignoredPort) throws IOException {
    throw unsupported();
  }
  @Override public Socket createSocket(String ignoredHost, int ignoredPort, InetAddress ignoredLocalAddress,
      int ignoredLocalPort) throws IOException { throw unsupported(); }
  @Override public Socket createSocket(InetAddress ignoredAddress, int ignoredPort) throws IOException {
    throw unsupported();
  }
  @Override public Socket createSocket(InetAddress ignoredAddress, int ignoredPort,
      InetAddress ignoredLocalAddress, int ignoredLocalPort) throws IOException { throw unsupported(); }
  private static IOException unsupported() { return new IOException("Unexpected mail socket constructor"); }
}
