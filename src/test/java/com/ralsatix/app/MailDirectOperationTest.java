/*
 * Covers cancellation of a MailDirectOperation: which watched resources it closes, and how later
 * calls and an interrupted thread report MAIL_DIRECT_CANCELLED.
 */
package com.ralsatix.app;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MailDirectPluginTest.Runner.class)
public class MailDirectOperationTest {
  @Test
  public void cancelClosesOnlyTheWatchedResourceAndStopsLaterWork() throws Exception {
    AtomicInteger closed = new AtomicInteger(), published = new AtomicInteger();
    MailDirectOperation operation = new MailDirectOperation();
    operation.bodyListener = detail -> published.incrementAndGet();
    MailDirectOperation.Resource first = closed::incrementAndGet, second = () -> closed.addAndGet(10);
    operation.watch(first);
    operation.unwatch(first);
    operation.watch(second);
    operation.publishBody(new MailDirectData.Detail());
    operation.cancel();
    // The count is 10 rather than 11 because first was unwatched before cancel, so only second's
    // close ran.
    assertEquals(10, closed.get());
    try { operation.publishBody(new MailDirectData.Detail()); fail(); } catch (MailDirectError e) { assertEquals("MAIL_DIRECT_CANCELLED", e.code); }
    try { operation.watch(first); fail(); } catch (MailDirectError e) { assertEquals("MAIL_DIRECT_CANCELLED", e.code); }
    // Only the publish made before cancel reached the listener.
    assertEquals(1, published.get());
    // The interrupt flag alone makes check fail on a fresh operation; Thread.interrupted
    // afterwards clears it so later tests on this thread are not hit.
    Thread.currentThread().interrupt();
    try { new MailDirectOperation().check(); fail(); } catch (MailDirectError e) { assertEquals("MAIL_DIRECT_CANCELLED", e.code); }
    Thread.interrupted();
  }
}
