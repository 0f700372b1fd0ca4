/*
 * Tests MailDirectStore against a temporary folder. A synced folder is saved, read back as
 * newest-first pages, marked seen and reloaded, and outbox rows are saved past the per-account
 * limit. The folder helper builds a SyncFolder whose summaries are all unread under one
 * uidValidity. The uids helper flattens a page into "uid uid /cursor", so each assertion compares
 * one string.
 */
package com.ralsatix.app;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(MailDirectPluginTest.Runner.class)
public class MailDirectStoreTest {
  @Rule public TemporaryFolder dir = new TemporaryFolder();

  /**
   * Every summary gets uidValidity 3 to match the folder. The folder's unread is set to 1 whatever
   * uids are passed, so unread is not derived from the list.
   */
  static MailDirectData.SyncFolder folder(String path, long count, long... uids) {
    MailDirectData.SyncFolder synced = new MailDirectData.SyncFolder();
    synced.folder = new MailDirectData.Folder();
    synced.folder.path = path; synced.folder.count = count; synced.folder.unread = 1; synced.folder.uidValidity = 3L;
    for (long uid : uids) {
      MailDirectData.Summary row = new MailDirectData.Summary();
      row.uid = uid; row.uidValidity = 3; row.unread = true; synced.messages.add(row);
    }
    return synced;
  }

  static String uids(MailDirectStore.Page page) {
    StringBuilder out = new StringBuilder();
    for (MailDirectData.Summary row : page.messages) out.append(row.uid).append(' ');
    return out + "/" + page.nextCursor;
  }

  @Test
  public void pagesNewestFirstBelowTheCursorAndTheBoundary() throws Exception {
    MailDirectStore store = new MailDirectStore(dir.getRoot());
    MailDirectData.SyncFolder synced = folder("INBOX", 5, 5, 9, 7);
    store.saveSync("a", synced);
    // Uids 5, 9 and 7 with a page size of 2 give the newest two, 9 and 7. The next cursor is the
    // last uid returned.
    assertEquals("9 7 /7", uids(store.page("a", "INBOX", 2, null)));
    // Below cursor 7 only uid 5 is left locally, so the next cursor becomes "remote" once the
    // stored rows run out.
    assertEquals("5 /remote", uids(store.page("a", "INBOX", 2, "7")));
    // A cursor of "0" is refused with INVALID_INPUT rather than answered with an empty page.
    try { store.page("a", "INBOX", 2, "0"); fail(); } catch (MailDirectError e) { assertEquals("INVALID_INPUT", e.code); }
    store.markSeen("a", "INBOX", 3, 9);
    // A repeated markSeen of the same uid must leave unread at 0, not push it below zero.
    store.markSeen("a", "INBOX", 3, 9);
    MailDirectStore.Index index = store.index("a", "INBOX");
    assertEquals(0, index.folder.unread);
    assertFalse(index.messages.get(0).unread);
    // With the boundary at 7, uid 5 is no longer paged even though there is room for 5 rows, and
    // the cursor points at remote right after 7.
    synced.folder.nextBeforeUid = 7L;
    store.saveSync("a", synced);
    assertEquals("9 7 /remote", uids(store.page("a", "INBOX", 5, null)));
  }

  @Test
  public void outboxKeepsTheNewestFiftyWithTheirOriginals() throws Exception {
    MailDirectStore store = new MailDirectStore(dir.getRoot());
    // Runs MAX_OUTBOX_PER_ACCOUNT + 1 times (o0 through o50), each with a later createdAt, so
    // exactly one row must be dropped. The size assertion also pins the limit at 50.
    for (int i = 0; i <= MailDirectStore.MAX_OUTBOX_PER_ACCOUNT; i++) {
      MailDirectData.Outbox row = new MailDirectData.Outbox();
      row.id = "o" + i; row.accountId = "a"; row.state = "sent"; row.createdAt = 100 + i;
      store.saveOutbox(row, new byte[] {1});
    }
    List<MailDirectData.Outbox> rows = store.outbox("a");
    assertEquals(50, rows.size());
    // Rows come back newest createdAt first, and the oldest row, o0, is the one evicted.
    assertEquals("o50", rows.get(0).id);
    try { store.outbox("a", "o0"); fail(); } catch (MailDirectError e) { assertEquals("INVALID_INPUT", e.code); }
    // Discarding o1's raw bytes keeps its row but clears hasRaw, while o2 keeps its bytes.
    store.discardOutboxRaw("a", "o1");
    assertFalse(store.outbox("a", "o1").hasRaw);
    assertTrue(store.outbox("a", "o2").hasRaw);
  }
}
