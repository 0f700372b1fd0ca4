/*
 * Checks the two pure decisions in ApkShareSupport: which message, if any, blocks sending an
 * installed app's package, and which flag pairs count as a user app.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ApkShareSupportTest {
  @Test
  public void splitPackagesAreRefusedBeforeAMissingBaseApk() {
    // Split paths block sending whether or not the base package exists. With no splits, null and
    // empty arrays behave alike: only a missing base yields a message, and otherwise the result is
    // null, meaning nothing blocks.
    String[] splits = {"/data/app/x/split_config.arm64_v8a.apk"};
    assertEquals("该应用为分包安装,暂不支持", ApkShareSupport.sendBlocker(splits, true));
    assertEquals("该应用为分包安装,暂不支持", ApkShareSupport.sendBlocker(splits, false));
    assertEquals("找不到安装包文件", ApkShareSupport.sendBlocker(null, false));
    assertEquals("找不到安装包文件", ApkShareSupport.sendBlocker(new String[0], false));
    assertNull(ApkShareSupport.sendBlocker(null, true));
    assertNull(ApkShareSupport.sendBlocker(new String[0], true));
  }

  @Test
  public void userAppsIncludeUpdatedSystemApps() {
    // Only the pair true, false is refused; true, true is the case the test name calls an updated
    // system app.
    assertTrue(ApkShareSupport.isUserApp(false, false));
    assertTrue(ApkShareSupport.isUserApp(true, true));
    assertFalse(ApkShareSupport.isUserApp(true, false));
  }
}
