/*
 * Checks a fixed HTTPS release endpoint for a newer build of this same package, downloads its APK
 * into the cache, checks its size, SHA-256, version and signing certificate, and then installs it
 * through a PackageInstaller session. Public calls start the work, hand network and file steps to
 * one background executor, and apply the results through post on the main looper. A committed
 * session is stored in SharedPreferences so reconcile can rebuild the state after a restart or an
 * installer callback. Before each step ensurePublished fetches the metadata again, and the
 * listener gets a JSON snapshot after every change.
 */
package com.minotor.tuvision.owner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class MobileUpdater {
  /**
   * Receives the snapshot built by report after every status change and every progress tick.
   */
  interface Listener { void status(JSONObject status); }

  private static final String ORIGIN = "https://updates.example";
  private static final String PACKAGE = "com.minotor.tuvision.owner";
  private static final String SIGNER = "2423da09bfe8327e7dc9d945dd2c8b52c448c0d0f3ef3ade73d5642c6e762cb1";
  /**
   * 80 MiB, which is 83,886,080 bytes; it bounds both the size advertised in the metadata and the
   * bytes actually read during a download.
   */
  private static final long MAX_BYTES = 80L * 1024L * 1024L;
  /**
   * Fifteen minutes (900,000 ms), used both as the period between checks and as the delay before a
   * failed automatic attempt may run again.
   */
  private static final long INTERVAL = 15L * 60L * 1000L;
  /**
   * Ten minutes; reconcile treats a committed session older than this that the installer no longer
   * reports as active as failed.
   */
  private static final long INSTALL_TIMEOUT = 10L * 60L * 1000L;
  // Stored installer result while no callback has arrived yet.
  private static final int WAITING = -100;
  /**
   * prefs outlives the process and holds the record of a committed session; main runs the periodic
   * check and the results posted back from the executor.
   */
  private final Activity activity; private final Listener listener; private final SharedPreferences prefs; private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so metadata fetches, downloads, verification and session writes run one at a
   * time, in the order they were submitted.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Volatile because the executor thread reads destroyed and automatic while its loops run.
   */
  private volatile boolean destroyed; private volatile boolean resumed; private volatile boolean automatic; private volatile boolean uiSafe;
  /**
   * connection is the request that is currently open, so destroy can disconnect it from another
   * thread; stagingSession is a session that has been created but not committed yet, with -1
   * meaning none.
   */
  private volatile HttpsURLConnection connection; private volatile int stagingSession = -1;
  /**
   * busy stops a second executor job from starting; manualRequested remembers that the user asked
   * to install, so resume can continue once the install permission is granted.
   */
  private boolean busy; private boolean manualRequested; private String state = "idle"; private String message = "Busca nuevas versiones de Tu Visión.";
  /**
   * progress is -1 when no percentage applies, otherwise 0 to 100; nextCheck is the wall-clock
   * time of the next periodic check.
   */
  private int installedCode; private String installedVersion = ""; private JSONObject release; private File readyApk; private int progress = -1; private long nextCheck;

  /**
   * Reads the stored automatic setting (on by default) and the installed versionCode and
   * versionName of this package.
   */
  MobileUpdater(Activity activity, Listener listener) {
    this.activity = activity; this.listener = listener; prefs = activity.getSharedPreferences("mobile-updates-v1", Activity.MODE_PRIVATE); automatic = prefs.getBoolean("automatic", true);
    // If the lookup fails, installedCode stays 0, so any release with versionCode 1 or more counts
    // as newer.
    try { PackageInfo info = activity.getPackageManager().getPackageInfo(PACKAGE, 0); installedCode = info.versionCode; installedVersion = info.versionName; } catch (Exception ignored) {}
    // Drop stale installer sessions left from earlier runs, except the one still being tracked.
    try {
      // Only the session recorded by commit is kept; any other session of this app for the same
      // package is abandoned, such as one left staged when the process ended between createSession
      // and commit.
      int saved = prefs.getInt("session", -1);
      for (PackageInstaller.SessionInfo session : activity.getPackageManager().getPackageInstaller().getMySessions()) {
        if (session.getSessionId() != saved && PACKAGE.equals(session.getAppPackageName())) abandon(session.getSessionId());
      }
    } catch (Exception ignored) {}
    // The weak reference lets the receiver reach the live updater without holding the activity;
    // destroy clears it only while it still points here.
    UpdateReceiver.listener = new WeakReference<>(this);
  }

  /**
   * Schedules the next check at nextCheck but never sooner than 3 s: if the last check was 14
   * minutes ago it runs in about 60 s, and if there was none (nextCheck 0) it runs in 3 s.
   */
  public void resume() { if (destroyed) return; resumed = true; reconcile(); report();
    main.removeCallbacks(periodic); main.postDelayed(periodic, Math.max(3_000, nextCheck - System.currentTimeMillis()));
    // A pending manual request continues the download once permission exists, as when the user
    // returns from the settings screen; otherwise an eligible automatic attempt starts.
    if (manualRequested && allowed() && !busy && prefs.getInt("session", -1) < 0 && release != null) download(true);
    else if ((state.equals("ready") || state.equals("available")) && !busy && prefs.getInt("session", -1) < 0 && canAutoAttempt(release)) download(false);
  }
  /**
   * Stops only the periodic check; work already running on the executor carries on.
   */
  public void pause() { resumed = false; main.removeCallbacks(periodic); }
  /**
   * Only a change from false to true starts an automatic attempt, so repeated calls with true do
   * not start it again.
   */
  public void setUiSafe(boolean safe) { boolean changed = uiSafe != safe; uiSafe = safe;
    if (changed && uiSafe && (state.equals("ready") || state.equals("available")) && !busy && prefs.getInt("session", -1) < 0 && canAutoAttempt(release)) download(false);
  }
  /**
   * True while this updater is installing on its executor, or while a committed session still has
   * no result; it reconciles first unless busy, so a stale record is cleared before the answer.
   */
  public boolean installationInProgress() { if (!destroyed && !busy) reconcile(); return !destroyed && (busy && state.equals("installing") || state.equals("installing") && prefs.getInt("session", -1) >= 0 && prefs.getInt("result", WAITING) == WAITING); }
  /**
   * The flag is set first so that the executor loops stop at their next chunk; shutdownNow
   * interrupts the worker, disconnect breaks a blocking read, and a staged session that was never
   * committed is abandoned, while a committed one stays recorded.
   */
  public void destroy() { destroyed = true; pause(); main.removeCallbacksAndMessages(null); io.shutdownNow(); HttpsURLConnection active = connection; if (active != null) active.disconnect(); int session = stagingSession; if (session >= 0) abandon(session); if (UpdateReceiver.listener.get() == this) UpdateReceiver.listener.clear(); }
  /**
   * Reschedules itself only while resumed, so pause or destroy ends the cycle.
   */
  private final Runnable periodic = new Runnable() { @Override public void run() { if (resumed && !destroyed) { check(); main.postDelayed(this, INTERVAL); } } };
  private boolean foreground() { return resumed && !destroyed && !activity.isFinishing() && !activity.isDestroyed(); }
  /**
   * Below API 26 there is no per-app install permission to check, so this is true.
   */
  private boolean allowed() { return Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls(); }
  /**
   * Requires Wi-Fi transport, a validated connection and an unmetered network; any exception
   * counts as not Wi-Fi.
   */
  private boolean wifi() { try { ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE); NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork()); return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) && !manager.isActiveNetworkMetered(); } catch (Exception error) { return false; } }
  // An automatic attempt runs once per release, and after a failure only once the retry delay has passed.
  private boolean canAutoAttempt(JSONObject candidate) {
    if (candidate == null || !automatic || !uiSafe || !foreground() || !wifi() || !allowed()) return false;
    // autoAttempt holds the sha of a release already committed automatically; with retrySha set at
    // time t, the same release may be tried again from t + 900,000 ms.
    String sha = candidate.optString("sha256"); return !prefs.getString("autoAttempt", "").equals(sha) && (!prefs.getString("retrySha", "").equals(sha) || System.currentTimeMillis() >= prefs.getLong("retryAfter", 0));
  }
  /**
   * Manual failures record no delay, so they never hold back later automatic attempts.
   */
  private void retryLater(JSONObject candidate, boolean manualAttempt) { if (!manualAttempt && candidate != null) prefs.edit().putString("retrySha", candidate.optString("sha256")).putLong("retryAfter", System.currentTimeMillis() + INTERVAL).apply(); }
  /**
   * Ignores a session that is no longer the recorded one, so a late result for an old session
   * cannot clear a newer one.
   */
  private void retrySession(int session, String status, String text) {
    if (prefs.getInt("session", -1) != session) return;
    // Removing autoAttempt lets the same release be tried automatically again once the retry delay
    // has passed.
    JSONObject failedRelease = release; abandon(session); clearSession(); manualRequested = false; prefs.edit().remove("autoAttempt").apply(); retryLater(failedRelease, false); status(status, text);
  }
  // Deletes cached downloads of other releases, keeping the active one.
  private void pruneCache(File directory, String activeSha, File active) {
    // Comparing each file's canonical parent with the directory skips entries that resolve
    // elsewhere, for example through symbolic links.
    try { File[] files = directory.listFiles(); if (files == null) return; String root = directory.getCanonicalPath();
      for (File file : files) { String name = file.getName();
        // Only names made of 64 hex digits plus .apk or .part are deleted; the active release's
        // files and the file passed as active are kept.
        if (name.matches("[a-f0-9]{64}\\.(apk|part)") && !name.startsWith(activeSha + ".") && (active == null || !file.equals(active)) && file.isFile() && root.equals(file.getCanonicalFile().getParent())) file.delete(); } } catch (Exception ignored) {}
  }

  /**
   * hasUpdate compares versionCode with the installed build; silentSupported reflects API 31 and
   * later, where prepare requests installation without user action.
   */
  public void report() { if (destroyed) return; try { listener.status(new JSONObject()
    .put("state", state).put("installedVersion", installedVersion).put("availableVersion", release == null ? "" : release.optString("versionName")).put("progress", progress)
    .put("autoEnabled", automatic).put("installAllowed", allowed()).put("silentSupported", Build.VERSION.SDK_INT >= 31)
    .put("hasUpdate", release != null && release.optInt("versionCode") > installedCode).put("message", NativeText.text(activity, message))
    .put("notes", release == null ? "" : release.optString("notes", ""))); } catch (Exception ignored) {} }
  private void status(String newState, String newMessage) { state = newState; message = newMessage; report(); }
  /**
   * Actions that arrive after destroy are dropped, so executor results never reach a finished
   * activity.
   */
  private void post(Runnable action) { main.post(() -> { if (!destroyed) action.run(); }); }

  /**
   * Enabling the setting triggers an immediate check; disabling it stops a running automatic
   * download at its next chunk.
   */
  public void setAutomatic(boolean enabled) { automatic = enabled; prefs.edit().putBoolean("automatic", enabled).apply(); report(); if (enabled) check(); }
  /**
   * manualRequested is set only when a release is known, so resume can go on to the download after
   * the settings screen.
   */
  public void allowInstalls() { if (!foreground()) return; if (allowed()) install(); else { manualRequested = release != null; status("needs_permission", "Confirma en los ajustes de Android que Tu Visión Móvil puede instalar sus actualizaciones."); try { activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + PACKAGE))); } catch (Exception error) { status("needs_permission", "Abre los ajustes de Android y permite instalar aplicaciones desde Tu Visión Móvil."); } } }

  /**
   * While a session is recorded, no new check starts and reconcile runs instead; nextCheck moves
   * 15 minutes ahead so resume does not schedule a check sooner.
   */
  public void check() { if (destroyed || busy) return; if (prefs.getInt("session", -1) >= 0) { reconcile(); return; } busy = true; nextCheck = System.currentTimeMillis() + INTERVAL; progress = -1; status("checking", "Buscando actualizaciones…");
    // Metadata that fails validate throws and ends in the error branch; a missing release object
    // (null) is reported as up to date.
    io.execute(() -> { try { JSONObject wire = metadata(); if (wire != null) validate(wire); post(() -> { busy = false; release = wire;
      // When updates are automatic but installs are not permitted, the user is asked for
      // permission instead of starting a download.
      if (wire != null && wire.optInt("versionCode") > installedCode) { status("available", "Hay una nueva versión disponible."); if (automatic && foreground() && wifi() && !allowed()) status("needs_permission", "Permite instalar desde Tu Visión Móvil una vez para recibir actualizaciones."); else if (canAutoAttempt(wire)) download(false); } else { release = null; readyApk = null; manualRequested = false; status("current", "Actualizada. Ya tienes la versión más reciente."); } }); }
      catch (Exception error) { post(() -> { busy = false; status("error", "No se pudo buscar la actualización. Comprueba la conexión y vuelve a intentarlo."); }); } }); }
  /**
   * With a recorded session, this either opens the pending confirmation or reconciles; without a
   * known release, it checks first.
   */
  public void install() { if (!foreground() || busy) return; if (prefs.getInt("session", -1) >= 0) { if (state.equals("needs_confirmation")) confirm(); else reconcile(); return; }
    if (release == null) { check(); return; } manualRequested = true; if (!allowed()) { status("needs_permission", "Permite instalar desde Tu Visión Móvil para continuar."); return; } download(true); }
  /**
   * A manual call skips the automatic, uiSafe and Wi-Fi gates but still needs the activity in the
   * foreground.
   */
  private void download(boolean manual) {
    if (busy || !foreground() || release == null) return; if (!manual && (!automatic || !uiSafe || !wifi() || !allowed())) return;
    // target and verified are copied so the executor works on one fixed release even if release
    // changes meanwhile.
    JSONObject target = release; File verified = readyApk; manualRequested = manual; busy = true; progress = 0; status("downloading", "Descargando y verificando la actualización…");
    // A cached APK is reused when it still verifies; otherwise it is downloaded to a .part file and renamed once verified.
    io.execute(() -> { File part = null; try { ensurePublished(target); validate(target); File dir = new File(activity.getCacheDir(), "updates"); if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception(); pruneCache(dir, target.getString("sha256"), verified); File apk = new File(dir, target.getString("sha256") + ".apk"); boolean ready = apk.isFile(); try { if (ready) verify(apk, target); } catch (Exception cached) { ready = false; }
      if (!ready) {
        part = new File(dir, target.getString("sha256") + ".part"); HttpsURLConnection active = open(target.getString("downloadPath")); try {
          // A Content-Length of -1 (unknown) is accepted; a known length must equal the advertised
          // size.
          long expected = target.getLong("size"); int contentLength = active.getContentLength(); if (active.getResponseCode() != 200 || contentLength >= 0 && contentLength != expected) throw new Exception();
          try (InputStream in = active.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[32 * 1024]; long total = 0; int lastProgress = -1; int count;
            // Stops an automatic download once Wi-Fi is lost or automatic is turned off; for an
            // expected 20,000,000 bytes, 5,000,000 read gives 25, and progress is posted only when
            // the percentage changes.
            while ((count = in.read(buffer)) != -1) { if (destroyed || Thread.currentThread().isInterrupted() || !(manual || automatic && wifi())) throw new Exception(); total += count; if (total > expected || total > MAX_BYTES) throw new Exception(); out.write(buffer, 0, count); int percent = (int) (total * 100 / expected); if (percent != lastProgress) { lastProgress = percent; post(() -> { progress = percent; report(); }); } }
            // The data is synced to disk before verification, and the byte count must equal the
            // advertised size exactly.
            out.getFD().sync(); if (total != expected) throw new Exception(); } } finally { close(active); }
        // The .part file becomes the .apk only after it verifies; setting part to null keeps
        // finally from deleting it, and the last ensurePublished catches a release withdrawn
        // during the download.
        verify(part, target); if (apk.exists() && !apk.delete()) throw new Exception(); if (!part.renameTo(apk)) throw new Exception(); part = null; } ensurePublished(target);
      // Installation starts only if the activity is still in the foreground and, for an automatic
      // run, Wi-Fi is still present.
      post(() -> { busy = false; readyApk = apk; progress = 100; status("ready", "Actualización verificada y lista para instalar."); if (foreground() && (manual || automatic && wifi())) prepare(target, apk, manual); }); }
      catch (Exception error) { post(() -> { busy = false; manualRequested = false; retryLater(target, manual); status("error", "No se pudo verificar la actualización. Vuelve a buscarla e inténtalo de nuevo."); }); } finally { if (part != null) part.delete(); } });
  }
  /**
   * An automatic run waits while the UI is not marked safe and leaves the verified APK in state
   * ready.
   */
  private void prepare(JSONObject target, File apk, boolean manual) {
    if (busy || !foreground()) return; if (!manual && !uiSafe) { status("ready", "La actualización esperará hasta que vuelvas a la aplicación."); return; }
    if (!allowed()) { status("needs_permission", "Permite instalar desde Tu Visión Móvil para continuar."); return; } busy = true; status("installing", "Preparando la instalación…");
    // The APK is verified again because the cached file could have changed since it was
    // downloaded.
    io.execute(() -> { int session = -1; try { verify(apk, target); ensurePublished(target); PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
      // On API 31 and later the session asks for no user action; the installer can still report a
      // pending action, which reconcile handles as needs_confirmation.
      PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL); params.setAppPackageName(PACKAGE); params.setSize(apk.length()); if (Build.VERSION.SDK_INT >= 31) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED); if (Build.VERSION.SDK_INT >= 33) params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);
      // Recorded at once so destroy can abandon a session that is only partly written.
      session = installer.createSession(params); stagingSession = session;
      try (PackageInstaller.Session active = installer.openSession(session)) {
        try (InputStream in = new FileInputStream(apk); OutputStream out = active.openWrite("base.apk", 0, apk.length())) { byte[] buffer = new byte[32 * 1024]; int count; while ((count = in.read(buffer)) != -1) { if (destroyed || Thread.currentThread().isInterrupted()) throw new Exception(); out.write(buffer, 0, count); } active.fsync(out); } }
      // The commit happens on the main thread after the conditions are checked again; if destroy
      // ran meanwhile, the posted action is skipped, so the session is abandoned here instead.
      ensurePublished(target); final int finalSession = session; post(() -> { busy = false; if (foreground() && (manual || automatic && uiSafe && wifi())) commit(finalSession, target, manual); else { abandon(finalSession); status("ready", "La actualización esperará hasta que vuelvas a la aplicación."); } }); if (destroyed) abandon(session); }
      catch (Exception error) { if (session >= 0) abandon(session); post(() -> { busy = false; manualRequested = false; retryLater(target, manual); status("error", "No se pudo preparar la instalación. Inténtalo de nuevo."); }); } });
  }
  private void commit(int session, JSONObject target, boolean manual) {
    // The record is written with a synchronous commit before the installer commit, so a callback
    // or restart always finds it; the random token gives each attempt a distinct callback URI, and
    // autoAttempt stops the same release from being committed automatically twice.
    try { String token = "tuvision-update://result/" + UUID.randomUUID(); if (!prefs.edit().putInt("session", session).putInt("target", target.getInt("versionCode")).putString("release", target.toString()).putString("callback", token).putInt("result", WAITING).putBoolean("manual", manual).putLong("startedAt", System.currentTimeMillis()).putString("autoAttempt", target.getString("sha256")).remove("retrySha").remove("retryAfter").commit()) throw new Exception();
      // The session id serves as the request code; FLAG_MUTABLE on API 31 and later lets the
      // installer add its result extras to the intent.
      PendingIntent callback = PendingIntent.getBroadcast(activity, session, new Intent(activity, UpdateReceiver.class).setAction("com.minotor.tuvision.owner.UPDATE_RESULT").setData(Uri.parse(token)), PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
      // Once committed, stagingSession is cleared so destroy no longer abandons the session.
      try (PackageInstaller.Session active = activity.getPackageManager().getPackageInstaller().openSession(session)) { active.commit(callback.getIntentSender()); } stagingSession = -1; manualRequested = false; status("installing", "Instalando la actualización. Android puede pedir confirmación."); }
    catch (Exception error) { abandon(session); clearSession(); prefs.edit().remove("autoAttempt").apply(); manualRequested = false; retryLater(target, manual); status("error", "Android no pudo iniciar la instalación. Vuelve a intentarlo."); }
  }
  /**
   * Errors are ignored, for example when the session no longer exists.
   */
  private void abandon(int session) { try { activity.getPackageManager().getPackageInstaller().abandonSession(session); } catch (Exception ignored) {} if (stagingSession == session) stagingSession = -1; }
  /**
   * Removes the session record synchronously, together with any confirmation intent kept on
   * UpdateReceiver for it.
   */
  private void clearSession() { prefs.edit().remove("session").remove("target").remove("release").remove("callback").remove("result").remove("manual").remove("startedAt").commit(); UpdateReceiver.confirmation = null; UpdateReceiver.confirmationSession = -1; }

  /**
   * For a manual session that needs confirmation, the prompt opens at once; an automatic session
   * only shows the status.
   */
  public void onInstallerResult() { post(() -> { reconcile(); if (foreground() && state.equals("needs_confirmation") && prefs.getBoolean("manual", false)) confirm(); }); }
  // Brings the visible state in line with the stored installer session and its reported result.
  private void reconcile() { int session = prefs.getInt("session", -1); if (session < 0) return;
    // A target at or below the installed versionCode means the update is already in place; a
    // missing target reads as Integer.MAX_VALUE and never passes.
    if (prefs.getInt("target", Integer.MAX_VALUE) <= installedCode) { clearSession(); release = null; status("current", "Actualizada. Ya tienes la versión más reciente."); return; }
    // The stored release is validated again, and a corrupt record makes the session get abandoned.
    try { release = new JSONObject(prefs.getString("release", "{}")); validate(release); } catch (Exception error) { release = null; retrySession(session, "error", "Vuelve a buscar la actualización."); return; }
    int result = prefs.getInt("result", WAITING); if (result == PackageInstaller.STATUS_SUCCESS) { clearSession(); status("current", "Actualización instalada. Vuelve a abrir Tu Visión Móvil."); return; }
    // -1 is PackageInstaller.STATUS_PENDING_USER_ACTION; both it and WAITING need the live session
    // info to decide the state.
    if (result == WAITING || result == -1) { PackageInstaller.SessionInfo info; try { info = activity.getPackageManager().getPackageInstaller().getSessionInfo(session); } catch (Exception error) { status("error", "No se pudo comprobar la instalación. Vuelve a intentarlo."); return; }
      if (info == null) { retrySession(session, "error", "La instalación no terminó. Vuelve a intentarlo."); return; }
      // A session that is not committed (API 29+) or not sealed (API 26 to 28) was never handed to
      // the installer; below API 26 this is false.
      boolean preparing = Build.VERSION.SDK_INT >= 29 ? !info.isCommitted() : Build.VERSION.SDK_INT >= 26 && !info.isSealed();
      // Expired when startedAt is missing, lies in the future, or is more than 10 minutes old; a
      // session started 11 minutes ago is expired.
      long startedAt = prefs.getLong("startedAt", 0); boolean expired = startedAt <= 0 || startedAt > System.currentTimeMillis() || System.currentTimeMillis() - startedAt > INSTALL_TIMEOUT;
      if (preparing) retrySession(session, "ready", "La preparación se interrumpió. La actualización puede volver a intentarse.");
      else if (!info.isActive() && expired) retrySession(session, "error", "Android no terminó la instalación. Puedes volver a intentarlo.");
      else if (result == -1) status("needs_confirmation", "Android requiere tu confirmación para instalar esta actualización.");
      else status("installing", "Android está procesando la actualización…"); return; }
    // Any other stored result is a failure code from the installer.
    retrySession(session, "error", "La instalación se canceló o Android no pudo completarla. Puedes volver a intentarlo."); }
  /**
   * With no recorded session, this falls back to a fresh install.
   */
  public void confirm() { if (!foreground() || busy) return; int session = prefs.getInt("session", -1); if (session < 0) { status("available", "La actualización puede volver a instalarse."); install(); return; }
    // Acts only when the installer has reported a pending user action.
    if (prefs.getInt("result", WAITING) != -1) return;
    // Without a stored confirmation intent for this very session, the session is dropped and the
    // install starts over.
    if (UpdateReceiver.confirmation == null || UpdateReceiver.confirmationSession != session) { abandon(session); clearSession(); status("available", "Preparando de nuevo la confirmación de Android…"); install(); return; }
    // The intent is copied before the thread hop, so later changes to the static field cannot
    // affect it.
    Intent confirmation = new Intent(UpdateReceiver.confirmation); JSONObject target = release; busy = true; status("needs_confirmation", "Comprobando la actualización antes de abrir la confirmación de Android…");
    // After the check, the session and the result must be unchanged; otherwise only the current
    // state is reported.
    io.execute(() -> { try { ensurePublished(target); post(() -> { busy = false; if (prefs.getInt("session", -1) != session || prefs.getInt("result", WAITING) != -1) { report(); return; } if (!foreground()) return;
      try { activity.startActivity(confirmation); } catch (Exception error) { retrySession(session, "error", "No se pudo abrir la confirmación. Inténtalo de nuevo."); } }); }
      catch (Exception error) { post(() -> { busy = false; if (prefs.getInt("session", -1) != session || prefs.getInt("result", WAITING) != -1) { report(); return; }
        retrySession(session, "error", "La actualización ya no está disponible. Vuelve a buscarla."); }); } }); }

  // Rejects release metadata that does not match this package, its signer or the expected download path.
  private void validate(JSONObject r) throws Exception {
    String sha = r.getString("sha256"); long size = r.getLong("size");
    // The downloadPath must be exactly the path built from the sha, and the size must lie between
    // 1024 bytes and MAX_BYTES.
    if (!PACKAGE.equals(r.getString("packageName")) || !SIGNER.equals(r.getString("signerSha256")) || !sha.matches("[a-f0-9]{64}") || size < 1024 || size > MAX_BYTES || r.getInt("versionCode") < 1 || r.getInt("minSdk") > Build.VERSION.SDK_INT || !r.getString("downloadPath").equals("/api/mobile-releases/" + sha + ".apk")) throw new Exception();
  }
  /**
   * Throws unless the latest metadata still names the same sha and versionCode and that version is
   * newer than the installed one.
   */
  private void ensurePublished(JSONObject target) throws Exception { JSONObject latest = metadata(); if (latest == null || target == null) throw new Exception(); validate(latest); if (!latest.getString("sha256").equals(target.getString("sha256")) || latest.getInt("versionCode") != target.getInt("versionCode") || target.getInt("versionCode") <= installedCode) throw new Exception(); }
  private void verify(File apk, JSONObject r) throws Exception {
    // Checking the length first avoids hashing a file of the wrong size.
    validate(r); if (apk.length() != r.getLong("size")) throw new Exception(); MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(apk)) { byte[] buffer = new byte[32 * 1024]; int count; while ((count = in.read(buffer)) != -1) { if (destroyed || Thread.currentThread().isInterrupted()) throw new Exception(); digest.update(buffer, 0, count); } }
    if (!hex(digest.digest()).equals(r.getString("sha256"))) throw new Exception(); PackageManager manager = activity.getPackageManager();
    PackageInfo downloaded = manager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES); PackageInfo installed = manager.getPackageInfo(PACKAGE, PackageManager.GET_SIGNATURES);
    // Both the archive and the installed package must carry exactly one certificate whose SHA-256
    // equals SIGNER, and the archive's version must match the metadata and be newer than the
    // installed one.
    if (downloaded == null || !PACKAGE.equals(downloaded.packageName) || downloaded.versionCode != r.getInt("versionCode") || downloaded.versionCode <= installed.versionCode || !r.getString("versionName").equals(downloaded.versionName) || Build.VERSION.SDK_INT >= 24 && downloaded.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT || !trusted(downloaded.signatures) || !trusted(installed.signatures)) throw new Exception();
  }
  private boolean trusted(Signature[] signatures) throws Exception { return signatures != null && signatures.length == 1 && SIGNER.equals(hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()))); }
  /**
   * b & 255 prevents sign extension, so the byte -1 becomes "ff" rather than a longer string.
   */
  private String hex(byte[] bytes) { StringBuilder value = new StringBuilder(); for (byte b : bytes) value.append(String.format(Locale.ROOT, "%02x", b & 255)); return value.toString(); }
  /**
   * The body is capped at 32 KiB; a response without a release object yields null.
   */
  private JSONObject metadata() throws Exception { HttpsURLConnection active = open("/api/mobile-releases/latest"); try { if (active.getResponseCode() != 200) throw new Exception(); try (InputStream in = active.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] buffer = new byte[4096]; int count; while ((count = in.read(buffer)) != -1) { if (out.size() + count > 32 * 1024 || destroyed || Thread.currentThread().isInterrupted()) throw new Exception(); out.write(buffer, 0, count); } return new JSONObject(out.toString("UTF-8")).optJSONObject("release"); } } finally { close(active); } }
  // Only the two known release endpoints may be requested, without following redirects.
  private HttpsURLConnection open(String path) throws Exception { if (!path.equals("/api/mobile-releases/latest") && !path.matches("/api/mobile-releases/[a-f0-9]{64}\\.apk")) throw new Exception(); if (destroyed || Thread.currentThread().isInterrupted()) throw new Exception(); HttpsURLConnection active = (HttpsURLConnection) new URL(ORIGIN + path).openConnection(); connection = active; active.setInstanceFollowRedirects(false); active.setConnectTimeout(10_000); active.setReadTimeout(20_000); active.setUseCaches(false); active.setRequestProperty("Accept-Encoding", "identity"); return active; }
  /**
   * The shared field is cleared only if it still refers to this connection.
   */
  private void close(HttpsURLConnection active) { active.disconnect(); if (connection == active) connection = null; }
}
