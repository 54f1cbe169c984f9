/*
 * Robolectric tests of how MainActivity handles the back button and pause/resume. The tests watch
 * the scripts the activity evaluates on the page, as recorded by ShadowOwnerWebView.
 */
package com.minotor.tuvision.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ShadowOwnerWebView;

@RunWith(RobolectricTestRunner.class)
public class BackAndPauseTest extends AppHarness {
  /**
   * After the ready handshake, back asks the page through ownerNativeBack. A "true" answer keeps
   * the activity, and "false" finishes it.
   */
  @Test public void backStaysInThePageOnlyWhenThePageWentBack() throws Exception {
    bridge.ready();
    script("window.ownerNativeReady(");
    activity.onBackPressed();
    ShadowOwnerWebView page = ShadowOwnerWebView.page();
    assertEquals("typeof window.ownerNativeBack==='function' && window.ownerNativeBack()",
        page.getLastEvaluatedJavascript());
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(activity.isFinishing());
  }

  @Test public void backBeforeThePageIsReadyLeavesTheApp() {
    // With no ready call yet, back finishes the activity straight away.
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test public void pauseHidesSecretsAndResumeRefreshesTheGuide() throws Exception {
    bridge.ready();
    controller.pause();
    script("if(window.ownerNativeHideSecrets)window.ownerNativeHideSecrets();");
    // The list is cleared after the hide-secrets script is seen, so the contains check finds only
    // what resume sends.
    ShadowOwnerWebView.scripts().clear();
    controller.resume();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(ShadowOwnerWebView.scripts().contains(
        "if(window.ownerNativeGuideResumed)window.ownerNativeGuideResumed();"));
  }
}
