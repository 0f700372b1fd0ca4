/*
 * Checks that requested trims the tag and accepts "_" or "-" as separators. It also checks that
 * null, blank and unsupported tags return null.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Locale;

import org.junit.Test;

public class AmapConsentLocaleTest {
  @Test
  public void englishOrChineseTagsPickTheirStringsAndOthersKeepTheDevice() {
    assertEquals(Locale.ENGLISH, AmapConsentLocale.requested(" en_GB "));
    // A Traditional Chinese tag with a region still maps to Locale.SIMPLIFIED_CHINESE.
    assertEquals(Locale.SIMPLIFIED_CHINESE, AmapConsentLocale.requested("zh-Hant-TW"));
    assertNull(AmapConsentLocale.requested("fr-FR"));
    assertNull(AmapConsentLocale.requested(" "));
    assertNull(AmapConsentLocale.requested(null));
  }
}
