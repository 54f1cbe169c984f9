package com.minotor.tuvision.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import stubs.ShadowOwnerWebView;

// Native graphics, so the codec really draws and encodes the picked photo.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class AccountsAndPhotosTest extends AppHarness {
  private static final String ACCOUNT = "if(window.ownerNativeAccountResult)window.ownerNativeAccountResult(";
  private static final String PHOTO = "if(window.ownerNativePhotoResult)window.ownerNativePhotoResult(";
  private int accountResults;

  /** The next ownerNativeAccountResult payload. */
  private JSONObject accountResult() throws Exception {
    String[] found = new String[1];
    await(() -> {
      int seen = 0;
      for (String s : ShadowOwnerWebView.scripts()) {
        if (s.startsWith(ACCOUNT) && seen++ == accountResults) { found[0] = s; return true; }
      }
      return false;
    });
    accountResults++;
    return new JSONObject(found[0].substring(ACCOUNT.length(), found[0].length() - 2));
  }

  private static JSONObject photoResult(String id) throws Exception {
    String s = script(PHOTO + JSONObject.quote(id) + ",");
    return new JSONObject(s.substring(PHOTO.length() + id.length() + 3, s.length() - 2));
  }

  private JSONArray accounts() throws Exception {
    return new JSONObject(bridge.savedAccounts()).getJSONArray("accounts");
  }

  private String id(String username) throws Exception {
    return entry(username).getString("id");
  }

  private JSONObject entry(String username) throws Exception {
    JSONArray list = accounts();
    for (int i = 0; i < list.length(); i++) {
      if (list.getJSONObject(i).getString("username").equals(username)) return list.getJSONObject(i);
    }
    return null;
  }

  /** Signs in first, then adds second as another saved account. */
  private void twoAccounts(String first, String second) throws Exception {
    assertEquals(200, login(first, first + "pass123", false).status);
    bridge.beginAddAccount();
    JSONObject add = accountResult();
    assertTrue(add.getBoolean("needsLogin"));
    assertEquals("", add.getString("username"));
    assertEquals("", SessionStore.get(activity).viewer());
    assertEquals(200, login(second, second + "pass123", false).status);
  }

  private static void revoke(String path, String token) throws Exception {
    assertEquals(200, new ApiClient().request(path, "POST", new JSONObject(), token).status);
  }

  private static byte[] jpeg(int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.rgb(200, 40, 90));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    return out.toByteArray();
  }

  /** Starts a pick and answers the document picker with a content URI holding bytes. */
  private void pick(String requestId, byte[] bytes) throws Exception {
    bridge.profilePhotoAction(requestId, "pick");
    ShadowActivity shadow = shadowOf(activity);
    await(() -> shadow.peekNextStartedActivityForResult() != null);
    Intent picker = shadow.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertEquals("image/*", picker.getType());
    Uri uri = Uri.parse("content://media.example/photo/" + requestId);
    shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
    shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
  }

  @Test public void switchesBetweenTwoSavedAccounts() throws Exception {
    twoAccounts("ana", "luis");
    JSONObject list = new JSONObject(bridge.savedAccounts());
    assertEquals(10, list.getInt("limit"));
    assertEquals(2, list.getJSONArray("accounts").length());
    assertTrue(entry("luis").getBoolean("active"));
    assertFalse(entry("ana").getBoolean("needsLogin"));
    String luis = SessionStore.get(activity).viewer();

    bridge.selectSavedAccount(id("ana"));
    JSONObject changed = accountResult();
    assertTrue(changed.getBoolean("changed"));
    assertEquals("ana", changed.getJSONObject("profile").getString("username"));
    assertTrue(entry("ana").getBoolean("active"));
    // The catalog now comes from ana's token: she may not watch cine.
    assertFalse(request("GET", "/viewer/catalog", "").body.toString().contains("\"cine\""));
    // Luis's token stays saved and valid for a switch back.
    assertEquals(luis, SessionStore.get(activity).snapshot(id("luis")).viewer);
  }

  @Test public void revokedTokensAskForSignIn() throws Exception {
    twoAccounts("ana", "owner");
    SessionStore session = SessionStore.get(activity);
    revoke("/api/logout", session.snapshot(id("ana")).viewer);
    bridge.selectSavedAccount(id("ana"));
    JSONObject ana = accountResult();
    assertTrue(ana.getBoolean("needsLogin"));
    assertEquals("ana", ana.getString("username"));
    assertTrue(entry("ana").getBoolean("needsLogin"));
    assertEquals("", session.viewer());

    // The owner's viewer token still works but its management token was revoked.
    revoke("/api/mobile-owner/logout", session.snapshot(id("owner")).owner);
    bridge.selectSavedAccount(id("owner"));
    JSONObject owner = accountResult();
    assertTrue(owner.getBoolean("needsLogin"));
    assertEquals("owner", owner.getString("username"));
    assertTrue(entry("owner").getBoolean("needsLogin"));
  }

  @Test public void removesSavedAccounts() throws Exception {
    twoAccounts("ana", "luis");
    bridge.removeSavedAccount(id("ana"));
    JSONObject other = accountResult();
    assertTrue(other.getBoolean("removed"));
    assertTrue(other.getBoolean("loggedIn"));
    assertEquals(1, accounts().length());

    bridge.removeSavedAccount(id("luis"));
    assertFalse(accountResult().getBoolean("loggedIn"));
    assertEquals(0, accounts().length());
    assertEquals("", SessionStore.get(activity).viewer());

    bridge.removeSavedAccount("00000000-0000-0000-0000-000000000000");
    assertTrue(accountResult().has("error"));
  }

  @Test public void editsAvatarAndThemeAndRecoloursTheBars() throws Exception {
    assertEquals(200, login("ana", "anapass123", false).status);
    String ana = id("ana");
    bridge.refreshAppearance();
    await(() -> activity.getWindow().getStatusBarColor() == Color.parseColor("#1e1533"));

    bridge.editSavedAccount(ana, "sol", "light");
    JSONObject edited = accountResult();
    assertTrue(edited.getBoolean("edited"));
    assertEquals("sol", edited.getJSONObject("profile").getString("avatar"));
    assertEquals("light", entry("ana").getString("theme"));
    assertTrue(bridge.avatarData("sol").startsWith("data:image/png;base64,"));
    bridge.refreshAppearance();
    await(() -> activity.getWindow().getStatusBarColor() == Color.WHITE);
    assertEquals(Color.WHITE, activity.getWindow().getNavigationBarColor());
    assertEquals(Color.parseColor("#f5f5fa"), ShadowOwnerWebView.page().getBackgroundColor());

    bridge.editSavedAccount(ana, "luna", "pink");
    assertTrue(accountResult().has("error"));
    bridge.editSavedAccount(ana, "gato", "ocean");
    assertTrue(accountResult().has("error"));
    assertEquals("sol", entry("ana").getString("avatar"));
    assertEquals("light", entry("ana").getString("theme"));
  }

  @Test public void picksSavesFetchesSyncsAndRemovesAPhoto() throws Exception {
    assertEquals(200, login("ana", "anapass123", false).status);
    String ana = id("ana");
    bridge.profilePhotoAction("s0", "save");
    assertEquals("Vuelve a elegir la foto.", photoResult("s0").getString("error"));

    pick("p1", jpeg(300, 200));
    JSONObject prepared = photoResult("p1");
    assertTrue(prepared.toString(), prepared.getBoolean("prepared"));
    assertTrue(prepared.getString("image").startsWith("data:image/jpeg;base64,"));

    bridge.profilePhotoAction("s1", "save");
    JSONObject saved = photoResult("s1");
    String photoId = saved.getJSONObject("photo").getString("id");
    assertTrue(photoId.matches("[a-f0-9]{32}"));
    assertEquals(saved.getString("image"), bridge.cachedProfilePhoto(ana));
    // The 128 px thumbnail still shows the picked colour.
    byte[] thumb = Base64.decode(saved.getString("image").substring(23), Base64.DEFAULT);
    assertEquals(200, Color.red(BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getPixel(64, 64)), 8);

    // Another account (luis) sees ana's photo by its id.
    bridge.beginAddAccount();
    accountResult();
    assertEquals(200, login("luis", "luispass123", false).status);
    bridge.profilePhotoImage("i1", photoId);
    assertTrue(photoResult("i1").getString("image").startsWith("data:image/jpeg;base64,"));
    bridge.selectSavedAccount(ana);
    assertTrue(accountResult().getBoolean("changed"));

    bridge.profilePhotoAction("y1", "sync");
    JSONObject synced = photoResult("y1");
    assertEquals(photoId, synced.getJSONObject("photo").getString("id"));
    assertEquals(saved.getString("image"), synced.getString("image"));

    bridge.profilePhotoAction("r1", "remove");
    assertTrue(photoResult("r1").isNull("photo"));
    assertEquals("", bridge.cachedProfilePhoto(ana));
    bridge.profilePhotoImage("i2", photoId);
    assertEquals("Foto no disponible.", photoResult("i2").getString("error"));
  }

  @Test public void refusesTooSmallImagesAndCancelledPicks() throws Exception {
    assertEquals(200, login("ana", "anapass123", false).status);
    pick("p1", jpeg(40, 40));
    assertEquals("No se pudo leer esta foto. Elige una imagen de al menos 64 píxeles y de menor tamaño.",
        photoResult("p1").getString("error"));

    bridge.profilePhotoAction("p2", "pick");
    await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
        Activity.RESULT_CANCELED, null);
    assertTrue(photoResult("p2").getBoolean("cancelled"));
    bridge.profilePhotoAction("s1", "save");
    assertEquals("Vuelve a elegir la foto.", photoResult("s1").getString("error"));
  }

  @Test public void photoFetchWithARevokedTokenEndsTheSession() throws Exception {
    assertEquals(200, login("ana", "anapass123", false).status);
    pick("p1", jpeg(128, 128));
    photoResult("p1");
    bridge.profilePhotoAction("s1", "save");
    String photoId = photoResult("s1").getJSONObject("photo").getString("id");
    SessionStore session = SessionStore.get(activity);
    revoke("/api/logout", session.viewer());
    bridge.profilePhotoImage("i1", photoId);
    assertTrue(script("window.ownerNativeReady(").startsWith("window.ownerNativeReady(false,"));
    assertEquals("", session.viewer());
  }
}
