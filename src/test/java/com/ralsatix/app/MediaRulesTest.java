package com.ralsatix.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the MediaLibrary jobs. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
  /** Big-endian TIFF: IFD0 points to a GPS IFD whose latitude (3 RATIONALs) sits at 44..68. */
  static byte[] gpsTiff() {
    byte[] t = new byte[68];
    byte[] head = {'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, (byte) 0x88, 0x25, 0, 4, 0, 0, 0, 1, 0, 0, 0, 26,
        0, 0, 0, 0, 0, 1, 0, 2, 0, 5, 0, 0, 0, 3, 0, 0, 0, 44, 0, 0, 0, 0};
    System.arraycopy(head, 0, t, 0, head.length);
    for (int i = 44; i < 68; i++) t[i] = 0x11;
    return t;
  }

  @Test
  public void placeholder() {
    assertEquals(68, gpsTiff().length);
  }
}
