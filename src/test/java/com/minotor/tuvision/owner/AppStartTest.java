/*
 * Robolectric tests of MainActivity's start-up, run through AppHarness against the reset stub
 * server: the page it loads, the ready handshake, the help text shown when the page never signals
 * ready, sign-in and sign-out for viewer and owner accounts, a refused password, and native error
 * texts after a language switch. Each test begins with a fresh SessionStore, so every sign-in uses
 * the seeded accounts and no earlier session.
 */
package com.minotor.tuvision.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ShadowOwnerWebView;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppHarness {
  @Test public void opensThePageAndAnswersReadySignedOut() throws Exception {
    assertEquals("file:///android_asset/owner.html", ShadowOwnerWebView.lastUrl());
    assertNotNull(bridge);
    bridge.ready();
    // Nobody has signed in yet, so the first argument of the ready reply must be false.
    assertTrue(script("window.ownerNativeReady(").startsWith("window.ownerNativeReady(false,"));
  }

  @Test public void showsHelpWhenThePageNeverGetsReady() {
    // Sixteen seconds of looper time pass with no ready call, and that is enough for the help view
    // to replace the page; the test then reads the first child of the first child of the content
    // view.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
    ViewGroup content = activity.findViewById(android.R.id.content);
    TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    assertTrue(text.getText().toString().startsWith("Actualiza Android System WebView"));
    // A late ready from the page is ignored.
    bridge.ready();
    shadowOf(Looper.getMainLooper()).idle();
    // The whole recorded script list is checked, so no ownerNativeReady call may appear at any
    // point, not only after the late ready.
    assertFalse(ShadowOwnerWebView.scripts().stream().anyMatch(s -> s.startsWith("window.ownerNativeReady(")));
  }

  /**
   * The page gets the role and a lifetime of 43200 s (12 hours), but never the token; only
   * SessionStore holds it, as a 43-character viewer token with an empty owner token.
   */
  @Test public void viewerSignsInWithOneTokenAndSignsOut() throws Exception {
    Reply reply = login("ana", "anapass123", false);
    assertEquals(200, reply.status);
    assertEquals("viewer", reply.body.getString("role"));
    assertFalse(reply.body.has("token"));
    assertEquals(43_200, reply.body.getLong("expiresInSeconds"));
    SessionStore session = SessionStore.get(activity);
    String viewer = session.viewer();
    assertEquals(43, viewer.length());
    assertEquals("", session.owner());

    assertEquals(200, request("POST", "/logout", "").status);
    assertEquals("", session.viewer());
    ApiClient api = new ApiClient();
    // The old token is tried again under await until the server answers 401, so revocation does
    // not need to be finished when the logout reply returns.
    await(() -> {
      try { return api.request("/api/recovery/status", "GET", new JSONObject(), viewer).status == 401; }
      catch (Exception e) { return false; }
    });
  }

  /**
   * The owner reply reports 3600 s (1 hour) instead of the viewer's 43200 s, and SessionStore gets
   * both tokens. A persistent login reports a null lifetime.
   */
  @Test public void ownerGetsBothTokensAndTheShorterLifetime() throws Exception {
    Reply reply = login("owner", "ownerpass123", false);
    assertEquals(200, reply.status);
    assertEquals(3_600, reply.body.getLong("expiresInSeconds"));
    SessionStore session = SessionStore.get(activity);
    assertEquals(43, session.owner().length());
    assertEquals(43, session.viewer().length());
    assertTrue(login("owner", "ownerpass123", true).body.isNull("expiresInSeconds"));
  }

  /**
   * The 401 and its error body reach the page unchanged, and the viewer token stays empty.
   */
  @Test public void wrongPasswordReachesThePageAndStoresNothing() throws Exception {
    Reply reply = login("ana", "wrong-password", false);
    assertEquals(401, reply.status);
    assertTrue(reply.body.has("error"));
    assertEquals("", SessionStore.get(activity).viewer());
  }

  @Test public void languageSwitchChangesNativeTexts() throws Exception {
    bridge.setLanguage("en");
    assertEquals("en", bridge.language());
    // "/nowhere" is refused on the native side with 400, and its error text follows the language
    // set just before the request.
    Reply refused = request("GET", "/nowhere", "");
    assertEquals(400, refused.status);
    assertEquals("Invalid request.", refused.body.getString("error"));
    bridge.setLanguage("es");
    assertEquals("Solicitud no válida.", request("GET", "/nowhere", "").body.getString("error"));
  }
}
