package com.ralsatix.app.host;

import android.net.ConnectivityManager;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * Stand-in for the platform's connection owner lookup (ConnectivityManager.getConnectionOwnerUid):
 * it finds the TCP socket with the given local and remote address in this machine's socket table
 * (/proc/net/tcp, tcp6) and answers this app's uid when this process holds that socket, the
 * socket's host uid when another process does, INVALID_UID when there is no such socket.
 */
@Implements(ConnectivityManager.class)
public class ShadowConnectionOwner extends ShadowConnectivityManager {
  @Implementation
  protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
    // The protocol argument is ignored and only the TCP tables are searched, unlike Android, which
    // also matches UDP sockets, throws IllegalArgumentException for other protocols and throws
    // SecurityException when the caller is not the active VpnService.
    for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
      boolean v6 = table.endsWith("6");
      String l = procAddress(local, v6);
      String r = procAddress(remote, v6);
      try {
        List<String> rows = Files.readAllLines(new File(table).toPath());
        for (String row : rows.subList(1, rows.size())) {
          String[] f = row.trim().split("\\s+");
          if (!f[1].equals(l) || !f[2].equals(r)) continue;
          return heldHere(f[9]) ? android.os.Process.myUid() : Integer.parseInt(f[7]);
        }
      } catch (Exception ignored) {
        // no such table on this machine
      }
    }
    return android.os.Process.INVALID_UID;
  }

  /** The kernel's hex form: each 4-byte word of the address in host (little-endian) order. */
  private static String procAddress(InetSocketAddress a, boolean v6) {
    byte[] ip = a.getAddress().getAddress();
    if (v6 && a.getAddress() instanceof Inet4Address) {
      ip = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, ip[0], ip[1], ip[2], ip[3]};
    }
    StringBuilder sb = new StringBuilder();
    for (int w = 0; w < ip.length; w += 4) {
      for (int i = 3; i >= 0; i--) sb.append(String.format("%02X", ip[w + i] & 0xff));
    }
    return sb.append(String.format(":%04X", a.getPort())).toString();
  }

  private static boolean heldHere(String inode) throws Exception {
    File[] fds = new File("/proc/self/fd").listFiles();
    if (fds == null) return false;
    for (File fd : fds) {
      try {
        if (Files.readSymbolicLink(fd.toPath()).toString().equals("socket:[" + inode + "]")) return true;
      } catch (Exception ignored) {
        // closed meanwhile
      }
    }
    return false;
  }
}
