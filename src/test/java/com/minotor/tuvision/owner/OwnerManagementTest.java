/*
 * Robolectric tests of the owner and administrator features reached through the bridge: account
 * creation, editing, password reset and deletion; favourites set for another account; channel
 * creation and editing; release publishing and withdrawal; the credential clipboard copy; and the
 * OwnerRoutes path check. The tests switch between the owner session and the affected viewer's
 * session, so each change is seen from both sides. Releases are also read back from the
 * latest-release endpoint without a session.
 */
package com.minotor.tuvision.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OwnerManagementTest extends AppHarness {
  /**
   * Digest sent with every release published here; the expected download path is built from it.
   */
  static final String SHA = "163279cbf487774e9d0eca4c768345b7e78bee1cc3cc1de75ba774b193445100";

  Reply owner() throws Exception { return login("owner", "ownerpass123", false); }

  List<String> ids(JSONArray list, String key) throws Exception {
    List<String> out = new ArrayList<>();
    // A null key reads plain strings from the array; otherwise the named field is read from each
    // object.
    for (int i = 0; i < list.length(); i++) out.add(key == null ? list.getString(i) : list.getJSONObject(i).getString(key));
    return out;
  }

  List<String> catalog() throws Exception {
    Reply reply = request("GET", "/viewer/catalog", "");
    assertEquals(200, reply.status);
    // Fails the test unless the catalog answers 200, then returns only the channel ids, in the
    // server's order.
    return ids(reply.body.getJSONArray("channels"), "id");
  }

  @Test public void ownerCreatesAnAccountThatSignsInAndEditsItsChannels() throws Exception {
    assertEquals(200, owner().status);
    // The name has mixed case, a doubled inner space and a trailing space; it is stored as "nuevo
    // usuario". The reply also returns the chosen password.
    Reply created = request("POST", "/accounts",
        "{\"username\":\"Nuevo  Usuario \",\"password\":\"nuevopass1\",\"role\":\"viewer\"}");
    assertEquals(200, created.status);
    assertEquals("nuevo usuario", created.body.getJSONObject("account").getString("username"));
    assertEquals("nuevopass1", created.body.getString("password"));
    assertTrue(ids(request("GET", "/accounts", "").body.getJSONArray("accounts"), "username").contains("nuevo usuario"));
    // The same name again, and a short password, are refused by the server.
    assertEquals(409, request("POST", "/accounts", "{\"username\":\"nuevo usuario\",\"password\":\"nuevopass1\"}").status);
    // "corta" has only five characters, and the account is refused with 400.
    assertEquals(400, request("POST", "/accounts", "{\"username\":\"otro\",\"password\":\"corta\"}").status);

    assertEquals(200, login("nuevo usuario", "nuevopass1", false).status);
    // No channel list was given at creation, and the new viewer sees all five channels.
    assertEquals(List.of("noticias", "deportes", "cine", "musica", "infantil"), catalog());
    // A viewer calling an owner route gets the Spanish text while the app is in Spanish.
    Reply refused = request("GET", "/accounts", "");
    assertEquals(403, refused.status);
    // The 403 text is in Spanish because no language was set in this test.
    assertEquals("Esta función requiere una cuenta de propietario o administrador.", refused.body.getString("error"));

    assertEquals(200, owner().status);
    // PATCH goes out as POST with X-HTTP-Method-Override: PATCH, so the server edits the account
    // and keeps its password.
    Reply edited = request("PATCH", "/accounts/nuevo%20usuario", "{\"channels\":[\"cine\",\"musica\"],\"enabled\":true}");
    assertEquals(200, edited.status);
    assertEquals(List.of("cine", "musica"), ids(edited.body.getJSONObject("account").getJSONArray("channels"), null));
    // An unknown channel id in an edit is refused with 400. The later login still works with the
    // original password, so the edit did not change it.
    assertEquals(400, request("PATCH", "/accounts/nuevo%20usuario", "{\"channels\":[\"nada\"]}").status);
    assertEquals(200, login("nuevo usuario", "nuevopass1", false).status);
    assertEquals(List.of("cine", "musica"), catalog());

    assertEquals(200, owner().status);
    assertEquals(200, request("PATCH", "/accounts/nuevo%20usuario", "{\"enabled\":false}").status);
    // Once the account is disabled, its correct password gets 401.
    assertEquals(401, login("nuevo usuario", "nuevopass1", false).status);
  }

  @Test public void ownerResetsPasswordSetsFavouritesAndDeletesAnAccount() throws Exception {
    assertEquals(200, owner().status);
    // An empty body to the account path resets the password, and the reply returns a new one of at
    // least 8 characters.
    Reply reset = request("POST", "/accounts/ana", "{}");
    assertEquals(200, reset.status);
    assertEquals("ana", reset.body.getString("username"));
    String password = reset.body.getString("password");
    assertTrue(password.length() >= 8);

    assertEquals(List.of("noticias"), ids(request("GET", "/accounts/ana/favorites", "").body.getJSONArray("favorites"), null));
    Reply favourites = request("POST", "/accounts/ana/favorites", "{\"favorites\":[\"musica\",\"deportes\"]}");
    assertEquals(200, favourites.status);
    assertEquals(List.of("musica", "deportes"), ids(favourites.body.getJSONArray("favorites"), null));
    // Favourites for an account that does not exist answer 404.
    assertEquals(404, request("GET", "/accounts/nadie/favorites", "").status);

    // After the reset the old password fails, and the returned one signs in. ana then sees the
    // favourites the owner set, in the owner's order.
    assertEquals(401, login("ana", "anapass123", false).status);
    assertEquals(200, login("ana", password, false).status);
    assertEquals(List.of("musica", "deportes"),
        ids(request("GET", "/viewer/favorites", "").body.getJSONArray("favorites"), null));

    assertEquals(200, owner().status);
    assertEquals(200, request("DELETE", "/accounts/ana", "").status);
    assertFalse(ids(request("GET", "/accounts", "").body.getJSONArray("accounts"), "username").contains("ana"));
    // Deleting a second time answers 404, and the deleted account's password no longer signs in.
    assertEquals(404, request("DELETE", "/accounts/ana", "").status);
    assertEquals(401, login("ana", password, false).status);
  }

  @Test public void ownerCreatesAndEditsAChannel() throws Exception {
    assertEquals(200, owner().status);
    // Channels are created with POST to their own id path. The id may contain a dot, and a body
    // without a stream URL is refused.
    Reply created = request("POST", "/channels/cocina.tv",
        "{\"name\":\"Cocina\",\"streamUrl\":\"https://server.example/stream/cocina.mp4\",\"enabled\":true}");
    assertEquals(200, created.status);
    assertTrue(catalog().contains("cocina.tv"));
    assertEquals(400, request("POST", "/channels/sin-url", "{\"name\":\"Sin URL\"}").status);

    // An edit without a stream URL keeps the current one; a disabled channel leaves the catalog.
    Reply edited = request("PATCH", "/channels/cocina.tv", "{\"name\":\"Cocina en casa\",\"enabled\":false}");
    assertEquals(200, edited.status);
    JSONArray channels = request("GET", "/channels", "").body.getJSONArray("channels");
    // The channel list is searched by id, so the check does not depend on the channel's position.
    JSONObject channel = channels.getJSONObject(ids(channels, "id").indexOf("cocina.tv"));
    assertEquals("Cocina en casa", channel.getString("name"));
    assertEquals("https://server.example/stream/cocina.mp4", channel.getString("streamUrl"));
    assertFalse(channel.getBoolean("enabled"));
    assertFalse(catalog().contains("cocina.tv"));
  }

  JSONObject latest() throws Exception {
    // The latest release is fetched directly by URL, without the bridge or any token, so it shows
    // what an unsigned client sees.
    try (InputStream in = new URL("https://updates.example/api/mobile-releases/latest").openStream()) {
      return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  String release(int code) throws Exception {
    // versionName is "2." followed by the code, so release(200) is named "2.200". Every release
    // carries the same digest and a size of 1492.
    return new JSONObject().put("versionName", "2." + code).put("versionCode", code).put("notes", "Mejoras")
        .put("sha256", SHA).put("size", 1492).toString();
  }

  @Test public void ownerPublishesAndWithdrawsReleases() throws Exception {
    assertTrue(latest().isNull("release"));
    // The admin account publishes here, and it gets the same owner routes.
    assertEquals(200, login("admin", "adminpass123", false).status);
    assertEquals(200, request("POST", "/releases", release(200)).status);
    assertEquals(200, request("POST", "/releases", release(201)).status);
    // Replacing the digest with "abc" makes the release malformed, and it is refused with 400.
    assertEquals(400, request("POST", "/releases", release(202).replace(SHA, "abc")).status);
    JSONObject newest = latest().getJSONObject("release");
    assertEquals(201, newest.getInt("versionCode"));
    assertEquals(SHA, newest.getString("sha256"));
    assertEquals("/api/mobile-releases/" + SHA + ".apk", newest.getString("downloadPath"));
    // Releases are listed newest first.
    assertEquals(List.of("2.201", "2.200"), ids(request("GET", "/releases", "").body.getJSONArray("releases"), "versionName"));

    // Each DELETE removes the newest release: the first leaves 200 as latest, the second leaves
    // none, and the third answers 404.
    assertEquals(200, request("DELETE", "/releases", "").status);
    assertEquals(200, latest().getJSONObject("release").getInt("versionCode"));
    assertEquals(200, request("DELETE", "/releases", "").status);
    assertTrue(latest().isNull("release"));
    assertEquals(404, request("DELETE", "/releases", "").status);
  }

  @Test public void copiesCredentialsAsASensitiveClipOnlyWithAManagementToken() throws Exception {
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    // Copying is ignored both signed out and with only a viewer token; the clipboard stays empty
    // in both cases.
    bridge.copyCredentials("usuario: ana\ncontraseña: x");
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(clipboard.hasPrimaryClip());
    assertEquals(200, login("ana", "anapass123", false).status);
    bridge.copyCredentials("usuario: ana\ncontraseña: x");
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(clipboard.hasPrimaryClip());

    assertEquals(200, owner().status);
    bridge.setLanguage("en");
    // An 8193-character text is passed before the short one, and the clip checked afterwards must
    // hold the short text.
    bridge.copyCredentials("x".repeat(8193));
    bridge.copyCredentials("username: nuevo\npassword: nuevopass1");
    await(clipboard::hasPrimaryClip);
    ClipData clip = clipboard.getPrimaryClip();
    assertEquals("username: nuevo\npassword: nuevopass1", clip.getItemAt(0).getText().toString());
    // The clip label and the toast are in English because setLanguage("en") ran first. The clip is
    // marked sensitive.
    assertEquals("Tu Visión account details", clip.getDescription().getLabel().toString());
    assertTrue(clip.getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));
    assertEquals("Account details copied", ShadowToast.getTextOfLatestToast());
  }

  @Test public void ownerRoutesRefusedInEnglishWithoutAManagementToken() throws Exception {
    bridge.setLanguage("en");
    // Signed out, an owner route answers 401 with the English owner-account text; a viewer such as
    // luis gets 403 with the same text.
    Reply signedOut = request("GET", "/releases", "");
    assertEquals(401, signedOut.status);
    assertEquals("This feature requires an owner or administrator account.", signedOut.body.getString("error"));
    assertEquals(200, login("luis", "luispass123", false).status);
    Reply viewer = request("POST", "/channels/cine", "{\"enabled\":false}");
    assertEquals(403, viewer.status);
    assertEquals("This feature requires an owner or administrator account.", viewer.body.getString("error"));
    // A path OwnerRoutes refuses is never sent.
    assertEquals("Invalid request.", request("DELETE", "/channels/cine", "").body.getString("error"));
  }

  @Test public void ownerRoutesAcceptOnlyTheirPathsAndMethods() {
    // Only OwnerRoutes.allows is called here; no request is sent. Account names may carry
    // percent-encoded spaces or "@" inside them, and 64 plain characters are accepted. Channel ids
    // may use letters, digits, dot, underscore and hyphen, up to 128 characters.
    String[][] allowed = {
      {"GET", "/releases"}, {"POST", "/releases"}, {"DELETE", "/releases"},
      {"GET", "/accounts"}, {"POST", "/accounts"}, {"GET", "/channels"},
      {"GET", "/accounts/ana/favorites"}, {"POST", "/accounts/ana/favorites"},
      {"PATCH", "/accounts/ana"}, {"POST", "/accounts/ana"}, {"DELETE", "/accounts/ana"},
      {"PATCH", "/accounts/ana%20maria"}, {"POST", "/accounts/ana%40tv.example"}, {"DELETE", "/accounts/a%20%20%20b"},
      {"POST", "/accounts/" + "a".repeat(64)}, {"POST", "/accounts/abc" + "%20".repeat(200) + "d"},
      {"PATCH", "/channels/cine"}, {"POST", "/channels/canal_2.hd-x"}, {"POST", "/channels/" + "c".repeat(128)},
    };
    for (String[] c : allowed) assertTrue(c[0] + " " + c[1], OwnerRoutes.allows(c[0], c[1]));
    // Refused cases: a null method or path, wrong methods for a path, names of two characters or
    // of 65, names with leading or trailing spaces, an encoded or raw slash, a raw space, an
    // overlong encoded name, a channel id of 129 characters, and any extra path segment.
    String[][] refused = {
      {null, "/accounts"}, {"GET", null}, {"PATCH", "/releases"}, {"PUT", "/releases"},
      {"DELETE", "/accounts"}, {"PATCH", "/accounts"}, {"POST", "/channels"}, {"DELETE", "/channels"},
      {"DELETE", "/accounts/ana/favorites"}, {"GET", "/accounts/ab/favorites"}, {"GET", "/accounts/ana"},
      {"POST", "/accounts/ab"}, {"POST", "/accounts/%20ab%20"}, {"POST", "/accounts/" + "a".repeat(65)},
      {"POST", "/accounts/ana%2Fx"}, {"POST", "/accounts/ana/x"}, {"POST", "/accounts/ana maria"},
      {"POST", "/accounts/abc" + "%20".repeat(254) + "d"},
      {"GET", "/channels/cine"}, {"DELETE", "/channels/cine"}, {"POST", "/channels/"},
      {"POST", "/channels/a/b"}, {"POST", "/channels/" + "c".repeat(129)}, {"GET", "/releases/1"},
    };
    for (String[] c : refused) assertFalse(c[0] + " " + c[1], OwnerRoutes.allows(c[0], c[1]));
  }
}
