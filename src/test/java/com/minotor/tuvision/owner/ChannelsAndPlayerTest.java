/*
 * Robolectric tests of the channel screens: the account-filtered catalog, guide and favourites
 * through the bridge, public ratings paging, the inline preview dock and its layout, and the
 * full-screen PlayerActivity. MediaPlayer runs under ShadowMediaPlayer with media info registered
 * for every stream URL. No TextureView gets a surface until surface() provides one. The watch()
 * and close() helpers copy Android's order: MainActivity pauses, PlayerActivity starts from the
 * intent MainActivity fired, and the player's result is handed back before MainActivity resumes.
 * Without this order the playing and closed states would never be reached.
 */
package com.minotor.tuvision.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.ShadowOwnerWebView;

@RunWith(RobolectricTestRunner.class)
public class ChannelsAndPlayerTest extends AppHarness {
  @Before public void media() {
    for (String id : new String[] {"noticias", "deportes", "cine", "musica", "infantil"}) {
      // Each stream is registered with a one-hour duration and zero preparation delay, so the
      // shadow player can prepare it without waiting.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://server.example/stream/" + id + ".mp4"),
          new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
    }
  }

  /** Does what the device does once the TextureView is on screen: gives it a surface. */
  static TextureView surface(Activity activity) {
    TextureView texture = find(activity.getWindow().getDecorView(), TextureView.class, null);
    // The texture is installed on the view before the listener is called, so code that reads it
    // back from the TextureView gets the same object. The listener is told the size is 640×360.
    SurfaceTexture surface = new SurfaceTexture(false);
    texture.setSurfaceTexture(surface);
    texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 360);
    return texture;
  }

  static String previewStatus(String id, String state) {
    // Builds the exact script the app evaluates for a preview state change, so script() can wait
    // for it by prefix.
    return "if(window.ownerNativePreviewStatus)window.ownerNativePreviewStatus(\"" + id + "\",\"" + state + "\");";
  }

  @Test public void catalogGuideAndFavouritesFollowTheAccount() throws Exception {
    login("ana", "anapass123", false);
    JSONArray channels = request("GET", "/viewer/catalog", "").body.getJSONArray("channels");
    // ana's account sees 4 of the 5 seeded channels; cine is the one left out.
    assertEquals(4, channels.length());
    assertEquals("Noticias 24", channels.getJSONObject(0).getString("name"));
    assertFalse(channels.toString().contains("\"cine\""));

    JSONObject guide = request("GET", "/viewer/guide?ids=noticias,cine", "").body.getJSONObject("guide");
    // cine is asked for but not returned, so the guide is limited to the account's channels as
    // well.
    assertFalse(guide.has("cine"));
    JSONObject now = guide.getJSONArray("noticias").getJSONObject(0);
    assertTrue(now.getLong("start") <= System.currentTimeMillis() && System.currentTimeMillis() < now.getLong("end"));

    assertEquals("[\"noticias\"]", request("GET", "/viewer/favorites", "").body.getJSONArray("favorites").toString());
    // The saved order is the posted order, and an id outside the channel set ("nada") is refused
    // with 400.
    assertEquals(200, request("POST", "/viewer/favorites", "{\"favorites\":[\"musica\",\"noticias\"]}").status);
    assertEquals("[\"musica\",\"noticias\"]", request("GET", "/viewer/favorites", "").body.getJSONArray("favorites").toString());
    assertEquals(400, request("POST", "/viewer/favorites", "{\"favorites\":[\"nada\"]}").status);
  }

  @Test public void guideListsAreCheckedBeforeAnyRequest() throws Exception {
    StringBuilder ids = new StringBuilder("c0");
    // Builds c0 through c99, which is 100 ids. With ",c100" appended the list has 101 ids and is
    // refused.
    for (int i = 1; i < 100; i++) ids.append(",c").append(i);
    // Signed out, an allowed path reaches the token check (401); a refused one stops before it.
    assertEquals(401, request("GET", "/viewer/guide?ids=" + ids, "").status);
    Reply refused = request("GET", "/viewer/guide?ids=" + ids + ",c100", "");
    assertEquals(400, refused.status);
    assertEquals("Solicitud no válida.", refused.body.getString("error"));
    // A trailing comma leaves an empty id, and the list is refused.
    assertEquals(400, request("GET", "/viewer/guide?ids=noticias,", "").status);
  }

  @Test public void publicRatingsPageByCursor() throws Exception {
    // Ratings are public, so no sign-in is needed. Five channels make a first page of 3 items that
    // carries a cursor.
    Reply first = request("GET", "/ratings-summary?limit=3", "");
    assertEquals(200, first.status);
    JSONArray items = first.body.getJSONArray("items");
    assertEquals(3, items.length());
    assertEquals("noticias", items.getJSONObject(0).getString("channelId"));
    assertEquals(4.0, items.getJSONObject(0).getDouble("average"), 0);
    assertEquals(4, items.getJSONObject(0).getInt("count"));
    String cursor = first.body.getString("nextCursor");
    // The cursor handed out by the server must also pass the native route check, or the second
    // page could never be asked for.
    assertTrue(PublicRatingsRoute.allows("GET", "/ratings-summary?limit=3&cursor=" + cursor));

    Reply second = request("GET", "/ratings-summary?limit=3&cursor=" + cursor, "");
    assertEquals(2, second.body.getJSONArray("items").length());
    assertEquals("infantil", second.body.getJSONArray("items").getJSONObject(1).getString("channelId"));
    // The second page holds the remaining 2 items, and its null cursor marks the end.
    assertTrue(second.body.isNull("nextCursor"));

    // A well-formed cursor the server never issued, a malformed one, and a limit over 20.
    assertEquals(400, request("GET", "/ratings-summary?limit=3&cursor=r1." + "0".repeat(64) + ".3", "").status);
    assertEquals(400, request("GET", "/ratings-summary?limit=3&cursor=abc", "").status);
    assertEquals(400, request("GET", "/ratings-summary?limit=21", "").status);
  }

  @Test public void previewPlaysStopsAndRefusesAChannelOutsideTheAccount() throws Exception {
    // The preview reports loading until a surface exists, and playing only after surface() runs.
    login("ana", "anapass123", false);
    bridge.previewChannel("noticias");
    script(previewStatus("noticias", "loading"));
    TextureView texture = surface(activity);
    View dock = (View) texture.getParent();
    TextView message = find(dock, TextView.class, null);
    script(previewStatus("noticias", "playing"));
    assertEquals(View.VISIBLE, dock.getVisibility());
    assertEquals("Toca para pantalla completa", message.getText().toString());

    bridge.stopPreview();
    script(previewStatus("noticias", "stopped"));
    // Stopping hides the dock and reports stopped for the same channel id.
    assertEquals(View.GONE, dock.getVisibility());

    bridge.previewChannel("cine");
    // cine is outside ana's account, so the preview ends in error and the dock message explains
    // why.
    script(previewStatus("cine", "error"));
    assertEquals("Este canal ya no está disponible para tu cuenta.", message.getText().toString());
  }

  @Test public void previewSitsBesideThePageOnWideScreensAndAboveItOnNarrowOnes() {
    // 2400×1080 is landscape and gets half the width, 1200. The portrait 1080×2400 gets 0. So does
    // 1000×800 at density 2, which shows that landscape alone is not enough.
    assertEquals(1200, PreviewLayout.sideWidth(2400, 1080, 2.75f));
    assertEquals(0, PreviewLayout.sideWidth(1080, 2400, 2.75f));
    assertEquals(0, PreviewLayout.sideWidth(1000, 800, 2f));
    // 1080 × 9/16 = 607.5, which gives 607. At 1080×600 the same 607 is capped to 300, half of the
    // 600 height.
    assertEquals(607, PreviewLayout.height(1080, 2400, 2.75f));
    assertEquals(300, PreviewLayout.height(1080, 600, 2f));

    View dock = (View) find(activity.getWindow().getDecorView(), TextureView.class, null).getParent();
    LinearLayout content = (LinearLayout) dock.getParent();
    float density = activity.getResources().getDisplayMetrics().density;
    // Sizes are given in dp times density, so the checks hold at whatever density Robolectric
    // reports.
    int wide = (int) (1600 * density), tall = (int) (800 * density);
    // A 1600×800 dp layout puts the dock beside the page, at half the width and 16:9 of that
    // width.
    content.layout(0, 0, wide, tall);
    assertEquals(LinearLayout.HORIZONTAL, content.getOrientation());
    assertEquals(wide / 2, dock.getLayoutParams().width);
    assertEquals(wide / 2 * 9 / 16, dock.getLayoutParams().height);

    // At 400×800 dp the content turns vertical. The dock spans the full width, and its height
    // comes from PreviewLayout.height with the same inputs.
    content.layout(0, 0, tall / 2, tall);
    assertEquals(LinearLayout.VERTICAL, content.getOrientation());
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dock.getLayoutParams().width);
    assertEquals(PreviewLayout.height(tall / 2, tall, density), dock.getLayoutParams().height);
  }

  /** Signs ana in, watches channelId and returns the started player, playing. */
  ActivityController<PlayerActivity> watch(String channelId) throws Exception {
    bridge.ready();
    login("ana", "anapass123", false);
    bridge.watch(channelId);
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
    // The player is started for a result with request code 31, and the channel goes in the
    // "channelId" extra.
    assertEquals(31, next.requestCode);
    assertEquals(channelId, next.intent.getStringExtra("channelId"));
    // MainActivity is paused before the player is built, as Android does when a new activity
    // starts.
    controller.pause();
    ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, next.intent).setup();
    View root = player.get().getWindow().getDecorView();
    TextView message = find(root, TextView.class, "Abriendo canal…");
    surface(player.get());
    // "Abriendo canal…" is hidden only once the surface exists and playback has started.
    await(() -> message.getVisibility() == View.GONE);
    return player;
  }

  /** Hands the finished player's result to MainActivity, as Android does, and resumes it. */
  void close(ActivityController<PlayerActivity> player) {
    ShadowActivity shadow = shadowOf(player.get());
    // The player's own intent, result code and result data are passed to MainActivity, as Android
    // would deliver them, before it resumes.
    shadowOf(activity).receiveResult(player.get().getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    player.pause().stop().destroy();
    controller.resume();
  }

  @Test public void watchPlaysPausesResumesAndReturnsToTheChannels() throws Exception {
    ActivityController<PlayerActivity> player = watch("deportes");
    View root = player.get().getWindow().getDecorView();
    TextView pause = find(root, TextView.class, "Pausar");
    // The same button toggles between "Pausar" and "Continuar".
    pause.performClick();
    assertEquals("Continuar", pause.getText().toString());
    pause.performClick();
    assertEquals("Pausar", pause.getText().toString());

    // The "Canales" button finishes the player with RESULT_OK.
    find(root, TextView.class, "‹  Canales").performClick();
    assertTrue(player.get().isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(player.get()).getResultCode());
    // Clearing first means the script found after close must have been sent by the return from the
    // player.
    ShadowOwnerWebView.scripts().clear();
    close(player);
    script("if(window.ownerNativePlayerClosed)window.ownerNativePlayerClosed();");
  }

  @Test public void revokedTokenEndsTheSessionInThePlayer() throws Exception {
    ActivityController<PlayerActivity> player = watch("noticias");
    SessionStore session = SessionStore.get(activity);
    // The viewer token is revoked on the server directly through ApiClient, not through the app's
    // own logout.
    assertEquals(200, new ApiClient().request("/api/logout", "POST", new JSONObject(), session.viewer()).status);
    // The access check runs 15 s after playback starts.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    View root = player.get().getWindow().getDecorView();
    await(() -> find(root, TextView.class, "Tu sesión terminó. Vuelve a Canales e inicia sesión de nuevo.") != null);
    // The failed access check shows the session-ended text, clears the local viewer token and
    // hides the pause button.
    assertEquals("", session.viewer());
    assertEquals(View.GONE, find(root, TextView.class, "Pausar").getVisibility());

    ShadowOwnerWebView.scripts().clear();
    find(root, TextView.class, "‹  Canales").performClick();
    close(player);
    // Back on the channels, the page is told again that nobody is signed in.
    assertTrue(script("window.ownerNativeReady(").startsWith("window.ownerNativeReady(false,"));
  }
}
