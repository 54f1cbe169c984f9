/*
 * Robolectric tests for the app's self-update flow, driven through the bridge calls checkUpdate,
 * installUpdate, allowUpdateInstalls and setAutoUpdates, with each result read from the last
 * ownerNativeUpdateStatus script sent to the page. Releases are published by signing in as the
 * owner and posting to /releases, which changes the current session. An install goes as far as
 * downloading and then fails verification, so the installer-result test builds the install session
 * and the "mobile-updates-v1" keys by hand and sends UpdateReceiver the broadcast the installer
 * would. Tests clear the recorded scripts before a check whenever an older status could satisfy
 * the state they wait for.
 */
package com.minotor.tuvision.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShadowOwnerWebView;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest extends AppHarness {
  /**
   * SHA-256 published with every release in these tests.
   */
  static final String SHA = "163279cbf487774e9d0eca4c768345b7e78bee1cc3cc1de75ba774b193445100";
  /**
   * Start of the script that carries each update status; the status JSON follows it and ");"
   * closes it.
   */
  static final String PREFIX = "if(window.ownerNativeUpdateStatus)window.ownerNativeUpdateStatus(";

  /** The last status Java sent to the page. */
  static JSONObject status() throws Exception {
    // Scans from the newest script back and returns the first status found.
    List<String> scripts = ShadowOwnerWebView.scripts();
    for (int i = scripts.size() - 1; i >= 0; i--) {
      String s = scripts.get(i);
      // Strips the prefix and the two closing characters ");", so PREFIX + {"state":"current"} +
      // ");" gives {"state":"current"}.
      if (s.startsWith(PREFIX)) return new JSONObject(s.substring(PREFIX.length(), s.length() - 2));
    }
    // With no status yet, an empty object is returned and getString on it throws.
    return new JSONObject();
  }

  static JSONObject awaitState(String state) throws Exception {
    // A thrown exception, such as a missing state, counts as not yet matched, so the await keeps
    // polling.
    await(() -> { try { return status().getString("state").equals(state); } catch (Exception e) { return false; } });
    return status();
  }

  /** Publishes a release as the owner through the bridge, then signs out. */
  JSONObject publish(int code, String name, long size, String notes) throws Exception {
    // Signing in as the owner replaces whatever session was active.
    assertEquals(200, login("owner", "ownerpass123", false).status);
    Reply reply = request("POST", "/releases", new JSONObject().put("versionName", name)
        .put("versionCode", code).put("notes", notes).put("sha256", SHA).put("size", size).toString());
    assertEquals(200, reply.status);
    // Returns the created release object as the server sent it.
    return reply.body.getJSONObject("release");
  }

  SharedPreferences prefs() { return activity.getSharedPreferences("mobile-updates-v1", Context.MODE_PRIVATE); }

  PackageInstaller installer() { return activity.getPackageManager().getPackageInstaller(); }

  @Test public void checkReportsCurrentUntilANewerReleaseIsPublished() throws Exception {
    bridge.checkUpdate();
    JSONObject current = awaitState("current");
    assertFalse(current.getBoolean("hasUpdate"));
    // Before any release, the installed version is reported and the available version is empty.
    assertEquals("1.0", current.getString("installedVersion"));
    assertEquals("", current.getString("availableVersion"));

    // A release that is not newer than the installed versionCode 1 still counts as current.
    publish(1, "1.0", 1492, "");
    // Clears the older "current" status so the await below only matches the new check.
    ShadowOwnerWebView.scripts().clear();
    bridge.checkUpdate();
    assertFalse(awaitState("current").getBoolean("hasUpdate"));

    // versionCode 2 is above the installed 1, so the check reports the release with its name and
    // notes; the earlier statuses are all "current", so no clear is needed.
    publish(2, "1.1", 1492, "Mejoras de la guía");
    bridge.checkUpdate();
    JSONObject available = awaitState("available");
    assertTrue(available.getBoolean("hasUpdate"));
    assertEquals("1.1", available.getString("availableVersion"));
    assertEquals("Mejoras de la guía", available.getString("notes"));
  }

  /** Checks, installs and expects the verify failure without any installer session. */
  void installFailsVerification() throws Exception {
    // Clears earlier statuses so an old "available" or "error" cannot satisfy the awaits.
    ShadowOwnerWebView.scripts().clear();
    bridge.checkUpdate();
    awaitState("available");
    bridge.installUpdate();
    JSONObject failed = awaitState("error");
    assertEquals("No se pudo verificar la actualización. Vuelve a buscarla e inténtalo de nuevo.",
        failed.getString("message"));
    // The failure happens before any installer session is created.
    assertTrue(installer().getAllSessions().isEmpty());
  }

  @Test public void installDownloadsAndEndsInTheSignerCheckFailure() throws Exception {
    // Grants install permission so the flow reaches the download rather than stopping at
    // needs_permission.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    publish(2, "1.1", 1492, "");
    installFailsVerification();
    // A downloading status was sent before the error.
    assertTrue(ShadowOwnerWebView.scripts().stream().anyMatch(s -> s.contains("\"state\":\"downloading\"")));
    // A size the server's bytes do not match fails the same way.
    publish(3, "1.2", 2048, "");
    installFailsVerification();
  }

  @Test public void installWithoutPermissionAsksForIt() throws Exception {
    publish(2, "1.1", 1492, "");
    bridge.checkUpdate();
    // Without the install permission, the check reports installAllowed as false and the install
    // stops at needs_permission.
    assertFalse(awaitState("available").getBoolean("installAllowed"));
    bridge.installUpdate();
    awaitState("needs_permission");

    bridge.allowUpdateInstalls();
    await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent settings = shadowOf(activity).getNextStartedActivity();
    // The settings screen for unknown sources opens for this app's own package.
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.minotor.tuvision.owner", settings.getDataString());
  }

  @Test public void automaticToggleIsStored() throws Exception {
    // The setting reads as on while nothing is stored.
    assertTrue(prefs().getBoolean("automatic", true));
    bridge.setAutoUpdates(false);
    await(() -> !prefs().getBoolean("automatic", true));
    // The status sent after the change also reports auto updates as off.
    assertFalse(status().getBoolean("autoEnabled"));
  }

  @Test public void installerResultForTheStoredTokenAsksForConfirmation() throws Exception {
    JSONObject release = publish(2, "1.1", 1492, "");
    // The signer check fails before any install session exists, so the session and the keys are
    // set up here as MobileUpdater.commit writes them, with the session marked committed.
    PackageInstaller.SessionParams params =
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName("com.minotor.tuvision.owner");
    int session = installer().createSession(params);
    // The committed flag is set by reflection because the shadow session is never really
    // committed.
    ReflectionHelpers.setField(installer().getSessionInfo(session), "isCommitted", true);
    String token = "tuvision-update://result/test";
    // -100 is a marker the receiver must overwrite; commit() writes synchronously, so the keys are
    // in place before the broadcasts.
    assertTrue(prefs().edit().putInt("session", session).putInt("target", 2)
        .putString("release", release.toString()).putString("callback", token).putInt("result", -100)
        .putBoolean("manual", true).putLong("startedAt", System.currentTimeMillis()).commit());

    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // A broadcast whose data differs from the stored callback leaves the stored result and the
    // page status unchanged.
    activity.sendBroadcast(result("tuvision-update://result/other", session, confirm));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(-100, prefs().getInt("result", 0));
    assertFalse(status().optString("state").equals("needs_confirmation"));

    activity.sendBroadcast(result(token, session, confirm));
    awaitState("needs_confirmation");
    // The matching broadcast stores STATUS_PENDING_USER_ACTION as the result and reports
    // needs_confirmation.
    assertEquals(PackageInstaller.STATUS_PENDING_USER_ACTION, prefs().getInt("result", 0));
    // The attempt was manual, so the installer's confirmation opens once the release still checks out.
    await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    // The activity started is the confirm intent carried in the broadcast.
    assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
  }

  Intent result(String token, int session, Intent confirm) {
    // Mimics the installer's callback: an explicit intent to UpdateReceiver with the token as its
    // data, the session id, a pending-user-action status and the confirm intent as EXTRA_INTENT.
    return new Intent(activity, UpdateReceiver.class).setAction("com.minotor.tuvision.owner.UPDATE_RESULT")
        .setData(Uri.parse(token)).putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, confirm);
  }
}
