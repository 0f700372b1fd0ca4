/*
 * Checks the one-line trace format that nativeLine builds and the isCallTrace test that recognizes
 * it. Each value becomes one token: spaces and newlines turn into underscores, a null value
 * becomes empty, and a trailing key with no value is dropped.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CallTraceLogTest {
  @Test
  public void linesAreOneTokenPerValueAndPassTheTraceTest() {
    String line = CallTraceLog.nativeLine("service.stop", "reason", "page closed\nnow", "code", null, "odd");
    assertEquals("[voice-call] native service.stop reason=page_closed_now code=", line);
    assertTrue(CallTraceLog.isCallTrace(line));
    // A 500-character value is cut so that the whole line is exactly MAX_CHARS long, and the cut
    // line still counts as a trace.
    String longLine = CallTraceLog.nativeLine("x", "v", new String(new char[500]).replace('\0', 'a'));
    assertEquals(CallTraceLog.MAX_CHARS, longLine.length());
    assertTrue(CallTraceLog.isCallTrace(longLine));
  }

  @Test
  public void pageLinesOutsideTheFormatAreNotTraces() {
    assertFalse(CallTraceLog.isCallTrace(null));
    assertFalse(CallTraceLog.isCallTrace("voice-call native x"));
    // Lines missing the bracketed prefix, lines holding a newline, and lines longer than
    // nativeLine can produce are all rejected.
    assertFalse(CallTraceLog.isCallTrace("[voice-call] a\nb"));
    assertFalse(CallTraceLog.isCallTrace("[voice-call] " + new String(new char[400]).replace('\0', 'a')));
  }
}
