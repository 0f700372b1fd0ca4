/*
 * Drives MailDirectService over a real MailDirectStore in a temporary folder and a fake transport
 * that records each call by name, throws the preset failure from send, and reports one empty
 * folder per requested role. The tests trace how outbox entries move between states and keep or
 * drop their raw message, and how sync picks, dedupes, caps and saves folders under cancellation.
 */
package com.ralsatix.app;

import static org.junit.Assert.*;

import java.net.*;
import java.util.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(MailDirectPluginTest.Runner.class)
public class MailDirectServiceTest {
  @Rule public TemporaryFolder dir = new TemporaryFolder();
  /**
   * Names of transport calls in order: send, append, or each synced role.
   */
  final List<String> calls = new ArrayList<>();
  /**
   * When set, send throws it instead of succeeding.
   */
  Exception failure;
  final MailDirectData.Account account = new MailDirectData.Account("a", "ada@mail.test", "", "", "pw");
  final MailDirectOperation operation = new MailDirectOperation();

  final MailDirectTransport transport = new MailDirectTransport() {
    @Override MailDirectData.SendResult send(MailDirectData.Account a, Prepared p, MailDirectOperation o) throws Exception {
      calls.add("send");
      if (failure != null) throw failure;
      MailDirectData.SendResult result = new MailDirectData.SendResult();
      result.outcome = "sent"; result.sentCopy = "pending";
      return result;
    }
    @Override void appendRaw(MailDirectData.Account a, byte[] raw, MailDirectOperation o) { calls.add("append"); }
    @Override List<MailDirectData.SyncFolder> sync(MailDirectData.Account a, List<String> roles,
        Map<String, MailDirectStore.Index> indexes, MailDirectOperation o, boolean older, SyncProgress progress) throws Exception {
      List<MailDirectData.SyncFolder> out = new ArrayList<>();
      for (String role : roles) {
        calls.add(role);
        out.add(MailDirectStoreTest.folder(role, 0));
        progress.update(out.get(out.size() - 1), 0);
      }
      return out;
    }
  };

  MailDirectData.Draft draft() {
    MailDirectData.Draft draft = new MailDirectData.Draft();
    draft.to = "bo@mail.test";
    return draft;
  }

  @Test
  public void sendRecordsEachOutcomeAndNeverRepeatsAnId() throws Exception {
    MailDirectStore store = new MailDirectStore(dir.getRoot());
    MailDirectService service = new MailDirectService(store, transport);
    // A pending Sent copy keeps the raw message so the copy can be appended later.
    assertEquals("pending", service.send(account, "o1", draft(), operation).sentCopy);
    assertTrue(store.outbox("a", "o1").hasRaw);
    // The retry appends through the fake, marks the copy saved and drops the raw message; a second
    // retry then has nothing left and fails.
    assertEquals("saved", service.retrySentCopy(account, "o1", operation).sentCopy);
    assertFalse(store.outbox("a", "o1").hasRaw);
    try { service.retrySentCopy(account, "o1", operation); fail(); } catch (MailDirectError e) { assertEquals("INVALID_INPUT", e.code); }
    failure = new MailDirectError("SEND_OUTCOME_UNKNOWN", "?", true, null);
    // An unknown outcome keeps the raw message; a plain connect failure below marks the entry
    // failed and drops it.
    assertEquals("unknown", service.send(account, "o2", draft(), operation).state);
    assertTrue(store.outbox("a", "o2").hasRaw);
    failure = new ConnectException();
    assertEquals("failed", service.send(account, "o3", draft(), operation).state);
    assertFalse(store.outbox("a", "o3").hasRaw);
    // An entry left in sending state must not be sent again: send refuses with
    // SEND_OUTCOME_UNKNOWN, marks it unknown, and the empty calls list shows the transport was
    // never reached.
    MailDirectData.Outbox stale = store.outbox("a", "o3");
    stale.state = "sending";
    store.saveOutbox(stale, null);
    calls.clear();
    try { service.send(account, "o3", draft(), operation); fail(); } catch (MailDirectError e) { assertEquals("SEND_OUTCOME_UNKNOWN", e.code); }
    assertEquals("unknown", store.outbox("a", "o3").state);
    assertTrue(calls.isEmpty());
  }

  @Test
  public void syncDropsRepeatsCapsFoldersAndStopsSavingOnCancel() throws Exception {
    MailDirectStore store = new MailDirectStore(dir.getRoot());
    MailDirectService service = new MailDirectService(store, transport);
    // Null roles sync INBOX alone; the repeated Sent is dropped keeping first-seen order, so calls
    // read INBOX, Sent, INBOX.
    service.sync(account, null, operation);
    service.sync(account, Arrays.asList("Sent", "Sent", "INBOX"), operation);
    assertEquals(Arrays.asList("INBOX", "Sent", "INBOX"), calls);
    List<String> many = new ArrayList<>();
    // Thirteen folders exceed the cap and are refused.
    for (int i = 0; i < 13; i++) many.add("f" + i);
    try { service.sync(account, many, operation); fail(); } catch (MailDirectError e) { assertEquals("INVALID_INPUT", e.code); }
    try {
      // The listener cancels on the first report: x is saved before that, while y, reported after
      // the cancel, is not saved and the call ends cancelled.
      service.sync(account, Arrays.asList("x", "y"), operation, (folder, total) -> operation.cancel());
      fail();
    } catch (MailDirectError e) { assertEquals("MAIL_DIRECT_CANCELLED", e.code); }
    assertEquals(Long.valueOf(3), store.index("a", "x").folder.uidValidity);
    assertEquals(null, store.index("a", "y").folder.uidValidity);
  }
}
