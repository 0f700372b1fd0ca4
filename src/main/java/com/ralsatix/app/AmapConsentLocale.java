/*
 * Turns the page's language value into the locale for the consent dialog's strings, or null to
 * keep the device's language.
 */
package com.ralsatix.app;

import java.util.Locale;

/** Maps the page's {@code locale} key to the language of the consent dialog's strings. */
final class AmapConsentLocale {
  private AmapConsentLocale() {}

  /** English or Chinese for a tag in either language; null keeps the device's language. */
  static Locale requested(String language) {
    if (language == null || language.trim().isEmpty()) return null;
    // Underscores become hyphens so that " zh_CN " trims, parses as zh-CN and gives language zh.
    // Any other language, and a tag that parses to an empty language, returns null.
    final String tag = Locale.forLanguageTag(language.trim().replace('_', '-')).getLanguage();
    if ("en".equals(tag)) return Locale.ENGLISH;
    if ("zh".equals(tag)) return Locale.SIMPLIFIED_CHINESE;
    return null;
  }
}
