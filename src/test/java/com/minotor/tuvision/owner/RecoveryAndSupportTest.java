/*
 * Robolectric tests that drive the app through AppHarness helpers (request, login, script, await,
 * bridge, controller) and check four areas: password recovery by security questions, a password
 * change ending the session, background notices of support replies from the SupportNotifications
 * job, and support tickets with their routing. Several tests depend on accounts and a ticket that
 * already exist before any request, and on the activity being in the foreground unless a test
 * pauses it. Notification tests combine page requests, direct server calls through ApiClient and
 * runs of the job, then read what the NotificationManager and JobScheduler shadows hold.
 */
package com.minotor.tuvision.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ShadowOwnerWebView;

@RunWith(RobolectricTestRunner.class)
public class RecoveryAndSupportTest extends AppHarness {
  /**
   * Intent action carried by the notification's content intent; MainActivity answers it by running
   * the page's ownerNativeOpenSupport hook.
   */
  private static final String OPEN = "com.minotor.tuvision.owner.OPEN_SUPPORT";
  /**
   * Id of a ticket that already belongs to the first viewer; another viewer gets 404 on it, and
   * the route test uses it as the one well-formed id that changed variants must fail against.
   */
  private static final String SEEDED = "3f6c2a9e8b1d4c7fa0e5b2d9c4f1a876";

  /**
   * Builds {"answers":[{"id":..,"answer":..}]} from alternating id and answer arguments, so
   * answers("a","x","b","y") yields two entries.
   */
  private static String answers(String... pairs) throws Exception {
    JSONArray list = new JSONArray();
    for (int i = 0; i < pairs.length; i += 2) list.put(new JSONObject().put("id", pairs[i]).put("answer", pairs[i + 1]));
    return new JSONObject().put("answers", list).toString();
  }

  /**
   * Adds username and new password to an answers body, giving the shape /recovery/reset takes.
   */
  private static String reset(String user, String answers, String password) throws Exception {
    return new JSONObject(answers).put("username", user).put("password", password).toString();
  }

  @Test public void resetsAForgottenPasswordOnlyWithTheRightAnswers() throws Exception {
    // A known user's challenge lists that user's two configured questions; an unknown user gets
    // 404 further down.
    Reply challenge = request("POST", "/recovery/challenge", "{\"username\":\"ana\"}");
    assertEquals(200, challenge.status);
    assertEquals(2, challenge.body.getJSONArray("questions").length());
    // Wrong answers give 403 and leave the old password working, as the login that follows shows.
    assertEquals(403, request("POST", "/recovery/reset",
        reset("ana", answers("mascota", "Luna", "ciudad", "Madrid"), "nuevaclave1")).status);
    assertEquals(200, login("ana", "anapass123", false).status);
    // Signs out so the reset and the logins after it run without a session.
    request("POST", "/logout", "");
    // Answers are compared without case or extra spaces.
    assertEquals(200, request("POST", "/recovery/reset",
        reset("ana", answers("mascota", " luna ", "ciudad", "SEVILLA"), "nuevaclave1")).status);
    // The reset replaced the password: the old one now gives 401 and the new one signs in.
    assertEquals(401, login("ana", "anapass123", false).status);
    assertEquals(200, login("ana", "nuevaclave1", false).status);
    assertEquals(404, request("POST", "/recovery/challenge", "{\"username\":\"luis\"}").status);
  }

  @Test public void setsUpRecoveryQuestions() throws Exception {
    login("luis", "luispass123", false);
    // This viewer starts with no recovery questions configured.
    assertFalse(request("GET", "/viewer/recovery/status", "").body.getBoolean("configured"));
    assertEquals(5, request("GET", "/recovery/questions", "").body.getJSONArray("questions").length());
    // A single answer is refused with 400, and so is a pair that uses the id "color", while comida
    // with amigo is accepted.
    assertEquals(400, request("POST", "/viewer/recovery/setup", answers("comida", "Paella")).status);
    assertEquals(400, request("POST", "/viewer/recovery/setup", answers("comida", "Paella", "color", "azul")).status);
    assertEquals(200, request("POST", "/viewer/recovery/setup", answers("comida", "Paella", "amigo", "Pepe")).status);
    assertTrue(request("GET", "/viewer/recovery/status", "").body.getBoolean("configured"));
    // The answers saved by setup work for a reset at once, in lower case, while still signed in.
    assertEquals(200, request("POST", "/recovery/reset",
        reset("luis", answers("comida", "paella", "amigo", "pepe"), "luisnueva12")).status);
  }

  @Test public void passwordChangeEndsTheSession() throws Exception {
    login("ana", "anapass123", false);
    // SessionStore holds the viewer token the app sends with each request.
    SessionStore session = SessionStore.get(activity);
    String token = session.viewer();
    // Wrong current password gives 403 and a too-short new one gives 400; neither touches the
    // stored token.
    assertEquals(403, request("POST", "/viewer/account/password",
        "{\"current\":\"wrong-pass\",\"password\":\"anaclave99\"}").status);
    assertEquals(400, request("POST", "/viewer/account/password",
        "{\"current\":\"anapass123\",\"password\":\"short\"}").status);
    assertEquals(token, session.viewer());
    Reply changed = request("POST", "/viewer/account/password",
        "{\"current\":\"anapass123\",\"password\":\"anaclave99\"}");
    assertTrue(changed.body.getBoolean("ok"));
    // A successful change clears the stored token to an empty string.
    assertEquals("", session.viewer());
    // The old token is sent straight to the server through ApiClient, so the 401 shows the server
    // dropped it, not only the app.
    assertEquals(401, new ApiClient().request("/api/recovery/status", "GET", new JSONObject(), token).status);
    assertEquals(401, request("GET", "/viewer/catalog", "").status);
    assertEquals(401, login("ana", "anapass123", false).status);
    assertEquals(200, login("ana", "anaclave99", false).status);
  }

  /** Runs the job as JobScheduler would and waits for jobFinished. */
  private void backgroundCheck() throws Exception {
    // Builds the service without a scheduler; onStartJob returning true means the work goes on
    // asynchronously, so the await keeps later asserts from running before the job calls
    // jobFinished.
    SupportNotifications job = Robolectric.buildService(SupportNotifications.class).create().get();
    assertTrue(job.onStartJob(null));
    await(() -> shadowOf(job).getIsJobFinished());
  }

  /**
   * Signs in as the owner through ApiClient directly, which leaves the app's own viewer session in
   * place, and posts a reply to the ticket.
   */
  private static void ownerAnswers(String ticket) throws Exception {
    ApiClient api = new ApiClient();
    String owner = api.request("/api/login", "POST", new JSONObject().put("username", "owner")
        .put("password", "ownerpass123"), "").body.getString("token");
    assertEquals(200, api.request("/api/support/tickets/" + ticket + "/messages", "POST",
        new JSONObject().put("text", "Revisado, ya funciona."), owner).status);
  }

  @Test public void ownerAnswerNotifiesOnceInTheBackground() throws Exception {
    login("ana", "anapass123", false);
    NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    // The page showed the seeded answer, so only the new one is notified.
    assertEquals(1, request("GET", "/support/notifications", "").body.getInt("unread"));
    String id = request("POST", "/support/tickets", "{\"subject\":\"Sin sonido\",\"message\":\"No se oye.\"}")
        .body.getJSONObject("ticket").getString("id");
    ownerAnswers(id);
    // While the activity is in the foreground the job posts nothing, even with a new reply.
    backgroundCheck();
    assertEquals(0, shadowOf(manager).size());

    // Pausing puts the app in the background, where the same reply is now notified.
    controller.pause();
    backgroundCheck();
    assertEquals(1, shadowOf(manager).size());
    Notification posted = shadowOf(manager).getAllNotifications().get(0);
    // The text is a fixed prefix followed by the ticket subject.
    assertEquals("Nueva respuesta de soporte: Sin sonido", posted.extras.getString(Notification.EXTRA_TEXT));
    // Tapping the notification opens MainActivity with the OPEN action.
    Intent open = shadowOf(posted.contentIntent).getSavedIntent();
    assertEquals(OPEN, open.getAction());
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    backgroundCheck();
    // Another run keeps the same Notification object, so the reply is not posted a second time.
    assertSame(posted, shadowOf(manager).getAllNotifications().get(0));

    // Clearing from the page resets unread to 0 and cancels the posted notification; a later run
    // does not bring it back.
    assertEquals(0, request("POST", "/support/notifications/clear", "{}").body.getInt("unread"));
    assertEquals(0, shadowOf(manager).size());
    backgroundCheck();
    assertEquals(0, shadowOf(manager).size());
    // A later answer notifies again; signing out removes it and stops the job.
    ownerAnswers(id);
    backgroundCheck();
    assertEquals(1, shadowOf(manager).size());
    request("POST", "/logout", "");
    assertEquals(0, shadowOf(manager).size());
    // No pending jobs remain after logout.
    assertTrue(((JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().isEmpty());
    // Returns the activity to the foreground after the pause above.
    controller.resume();
  }

  @Test public void notificationIntentOpensSupportOnce() throws Exception {
    // The harness activity is destroyed and replaced by one launched with the OPEN intent.
    controller.pause().stop().destroy();
    controller = Robolectric.buildActivity(MainActivity.class,
        new Intent(activity, MainActivity.class).setAction(OPEN)).setup();
    activity = controller.get();
    // The new activity registers a new bridge, so the field is fetched again under the
    // "TuVisionOwner" name.
    bridge = (MainActivity.OwnerBridge) ShadowOwnerWebView.javascriptInterface("TuVisionOwner");
    bridge.ready();
    bridge.ready();
    script("window.ownerNativeReady(");
    String open = "if(window.ownerNativeOpenSupport)window.ownerNativeOpenSupport();";
    // Two ready calls still run the pending support open only once.
    assertEquals(1, ShadowOwnerWebView.scripts().stream().filter(open::equals).count());
    // A tap while the page is ready opens support at once.
    controller.newIntent(new Intent(activity, MainActivity.class).setAction(OPEN));
    // The intent is handled asynchronously, so the count is awaited until it reaches 2.
    await(() -> ShadowOwnerWebView.scripts().stream().filter(open::equals).count() == 2);
  }

  @Test public void enablingNotificationsAsksPermissionThenSchedules() throws Exception {
    login("ana", "anapass123", false);
    JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    // Cancels existing jobs so the count below only sees the job scheduled after the grant.
    scheduler.cancelAll();
    bridge.enableSupportNotifications();
    // The permission request is made asynchronously, so it is awaited first.
    await(() -> shadowOf(activity).getLastRequestedPermission() != null);
    assertEquals(713, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // A grant result of 0 is PERMISSION_GRANTED; only after it does exactly one job become
    // pending.
    activity.onRequestPermissionsResult(713, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {0});
    assertEquals(1, scheduler.getAllPendingJobs().size());
  }

  @Test public void deletesATicketAndForgetsItsNotifications() throws Exception {
    login("luis", "luispass123", false);
    // Another viewer's delete gives 404, the same answer as for a ticket that does not exist.
    assertEquals(404, request("DELETE", "/support/tickets/" + SEEDED, "").status);
    request("POST", "/logout", "");
    login("ana", "anapass123", false);
    // Reading notifications stores the ticket's id followed by "@" in the "keys" preference.
    request("GET", "/support/notifications", "");
    assertTrue(keys().contains(SEEDED + "@"));
    assertEquals(200, request("DELETE", "/support/tickets/" + SEEDED, "").status);
    // Deleting the ticket removes its id from the stored keys.
    assertFalse(keys().contains(SEEDED));
    // The viewer's list is empty and the ticket now gives 404.
    assertEquals(0, request("GET", "/support/tickets", "").body.getJSONArray("tickets").length());
    assertEquals(404, request("GET", "/support/tickets/" + SEEDED, "").status);
  }

  /**
   * Raw "keys" string from the notification preferences, or an empty string when nothing is
   * stored.
   */
  private String keys() {
    return activity.getSharedPreferences("support-notifications", Context.MODE_PRIVATE).getString("keys", "");
  }

  /**
   * SupportRoutes.route maps a method and app path to its /api path, and the test expects null for
   * any pair not listed.
   */
  @Test public void supportRoutesMapOnlyTheListedPaths() {
    String id = "/support/tickets/" + SEEDED;
    assertEquals("/api/support/tickets", SupportRoutes.route("GET", "/support/tickets"));
    assertEquals("/api/support/tickets", SupportRoutes.route("POST", "/support/tickets"));
    assertEquals("/api" + id, SupportRoutes.route("GET", id));
    assertEquals("/api" + id, SupportRoutes.route("DELETE", id));
    assertEquals("/api" + id + "/messages", SupportRoutes.route("POST", id + "/messages"));
    assertEquals("/api/support/notifications", SupportRoutes.route("GET", "/support/notifications"));
    assertEquals("/api/support/notifications/clear", SupportRoutes.route("POST", "/support/notifications/clear"));
    // Refused cases cover a wrong method for a valid path, an upper-case id, an id one character
    // longer or shorter, a path with "/../", an unknown path and a null method.
    String[][] refused = {{"DELETE", "/support/tickets"}, {"POST", id}, {"GET", id + "/messages"},
        {"GET", "/support/tickets/" + SEEDED.toUpperCase()}, {"GET", id + "0"},
        {"GET", id.substring(0, id.length() - 1)}, {"GET", id + "/../x"}, {"POST", "/support/notifications"},
        {"GET", "/support/notifications/clear"}, {"GET", "/support/other"}, {null, "/support/tickets"}};
    // The message names the method and path so a failure shows which case slipped through.
    for (String[] r : refused) assertNull(r[0] + " " + r[1], SupportRoutes.route(r[0], r[1]));
  }
}
