// The start, standing in for the device: runs MainActivity under Robolectric with the stand-ins (the
// keystore, the stub server, the page's WebView in a browser) and does the device's part until the JVM
// is stopped: runs the main looper in real time, gives shown TextureViews a surface, launches the
// activities started for a result and returns their results, presses Back (POST /__back), lets the
// browser see a native child screen's texts and click its buttons (GET /__native, POST /__click
// {index}), shows toasts, answers permission requests as the user chooses (POST /__permission),
// answers the app's document picker with a file chosen in the browser (POST /__pick), lets the app
// install packages once it opens that setting, presses Home (POST /__home: then GET /__native lists
// the posted notifications while POST_NOTIFICATIONS is granted; POST /__open opens the app again,
// POST /__open {index} taps one) and runs the jobs pending in JobScheduler every 30 seconds.
//   mvn -q -B test -Dtest=Launcher
package stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.minotor.tuvision.owner.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

// Native graphics, so a picked profile photo keeps its picture.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  // The activities from MainActivity (bottom) to the one on top; touched on the main thread only.
  private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
  // A document the app asked to open, waiting for the browser's file; touched on the main thread only.
  private ShadowActivity.IntentForResult picking;
  private Activity picker;
  // Home was pressed and the app not opened since; main thread only.
  private boolean home;
  // The permission request last answered, and the toast last seen with when it stops being listed.
  private ShadowActivity.PermissionsRequest answered;
  private Toast toast;
  private long toastUntil;

  @Test
  public void run() throws Exception {
    AndroidKeyStoreProvider.install();
    AndroidHttp.install();
    StubServerProcess.ensure();
    // Every stream the server hands out plays, as one-hour media ready half a second after prepareAsync.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 500));
    stack.push(Robolectric.buildActivity(MainActivity.class).setup());
    ShadowOwnerWebView.handle("/__back", x -> {
      onMain(() -> { stack.peek().get().onBackPressed(); return null; });
      ShadowOwnerWebView.reply(x, 204, "text/plain", new byte[0]);
    });
    ShadowOwnerWebView.handle("/__native", x -> {
      String screen = onMain(() -> {
        JSONObject o = new JSONObject();
        if (picking != null) return o.put("pick", picking.intent.getType()).toString();
        if (home) {
          JSONArray shown = new JSONArray();
          for (StatusBarNotification n : posted()) {
            shown.put(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
          }
          return o.put("home", shown).toString();
        }
        // The device's permission dialog, for the top activity's newest unanswered request.
        ShadowActivity.PermissionsRequest asked = shadowOf(stack.peek().get()).getLastRequestedPermission();
        if (asked != null && asked != answered) return o.put("permission", new JSONArray(asked.requestedPermissions)).toString();
        // A toast stays listed for four seconds.
        if (ShadowToast.getLatestToast() != toast) {
          toast = ShadowToast.getLatestToast();
          toastUntil = System.currentTimeMillis() + 4000;
        }
        if (System.currentTimeMillis() < toastUntil) o.put("toast", ShadowToast.getTextOfLatestToast());
        if (stack.size() < 2) return o.toString();
        JSONArray lines = new JSONArray();
        for (View v : shown(stack.peek().get().getWindow().getDecorView(), new ArrayList<>())) {
          if (v instanceof TextView t && !t.isClickable() && t.length() > 0) lines.put(t.getText().toString());
        }
        o.put("lines", lines);
        JSONArray buttons = new JSONArray();
        for (View v : buttons()) {
          CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
          buttons.put(text == null || text.length() == 0 ? v.getClass().getSimpleName() : text.toString());
        }
        return o.put("activity", stack.peek().get().getClass().getSimpleName()).put("buttons", buttons).toString();
      });
      ShadowOwnerWebView.reply(x, 200, "application/json", screen.getBytes(StandardCharsets.UTF_8));
    });
    // The chosen file's bytes, or an empty body for a cancelled pick.
    ShadowOwnerWebView.handle("/__pick", x -> {
      byte[] bytes = x.getRequestBody().readAllBytes();
      onMain(() -> {
        if (picking == null) return null;
        Intent data = null;
        if (bytes.length > 0) {
          data = new Intent().setData(Uri.parse("content://stubs.documents/picked-" + System.nanoTime()));
          shadowOf(picker.getContentResolver()).registerInputStreamSupplier(data.getData(), () -> new ByteArrayInputStream(bytes));
        }
        shadowOf(picker).receiveResult(picking.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        picking = null;
        return null;
      });
      ShadowOwnerWebView.reply(x, 204, "text/plain", new byte[0]);
    });
    // The answer to the permission dialog: {allow: true|false}.
    ShadowOwnerWebView.handle("/__permission", x -> {
      boolean allow = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBoolean("allow");
      onMain(() -> {
        Activity activity = stack.peek().get();
        answered = shadowOf(activity).getLastRequestedPermission();
        if (answered == null) return null;
        String[] permissions = answered.requestedPermissions;
        if (allow) shadowOf(activity.getApplication()).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(answered.requestCode, permissions, results);
        return null;
      });
      ShadowOwnerWebView.reply(x, 204, "text/plain", new byte[0]);
    });
    ShadowOwnerWebView.handle("/__click", x -> {
      int index = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getInt("index");
      onMain(() -> {
        List<View> buttons = buttons();
        if (index < buttons.size()) buttons.get(index).performClick();
        return null;
      });
      ShadowOwnerWebView.reply(x, 204, "text/plain", new byte[0]);
    });
    ShadowOwnerWebView.handle("/__home", x -> {
      onMain(() -> { if (!home) stack.peek().pause().stop(); home = true; return null; });
      ShadowOwnerWebView.reply(x, 204, "text/plain", new byte[0]);
    });
    ShadowOwnerWebView.handle("/__open", x -> {
      byte[] body = x.getRequestBody().readAllBytes();
      onMain(() -> {
        if (!home) return null;
        home = false;
        Intent intent = null;
        if (body.length > 0) {
          // A tapped notification sends its content intent; auto-cancel removes it.
          StatusBarNotification n = posted()[
              new JSONObject(new String(body)).getInt("index")];
          n.getNotification().contentIntent.send();
          if ((n.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) notifications().cancel(n.getTag(), n.getId());
          intent = shadowOf(stack.peek().get()).getNextStartedActivityForResult().intent;
        }
        stack.peek().restart();
        if (intent != null) stack.peekLast().newIntent(intent);
        stack.peek().resume();
        return null;
      });
      ShadowOwnerWebView.reply(x, 204, "text/plain", new byte[0]);
    });
    System.out.println("Open http://" + ShadowOwnerWebView.address() + ":8080/owner.html");
    long last = System.nanoTime();
    long jobs = last;
    while (true) {
      long now = System.nanoTime();
      // The clock stands still until a browser shows the page, so MainActivity's 15-second ready
      // check counts from the page's real load.
      if (ShadowOwnerWebView.attached()) shadowOf(getMainLooper()).idleFor(Duration.ofNanos(now - last));
      else shadowOf(getMainLooper()).idle();
      last = now;
      device();
      // Pending jobs run as the device's JobScheduler runs them, but every 30 seconds: the device's
      // period (15 minutes or more) is shortened. No JobParameters: their constructor is hidden.
      if (now - jobs > 30_000_000_000L) {
        jobs = now;
        for (JobInfo job : stack.peekLast().get().getSystemService(JobScheduler.class).getAllPendingJobs()) {
          ((JobService) Robolectric.buildService(Class.forName(job.getService().getClassName())
              .asSubclass(Service.class)).create().get()).onStartJob(null);
        }
      }
      Thread.sleep(20);
    }
  }

  // Starts what the top activity started for a result; finishes a finished top activity, handing its
  // result to the one below (a finished MainActivity is opened again, as a user reopens the app).
  private void device() throws Exception {
    ActivityController<? extends Activity> top = stack.peek();
    Activity activity = top.get();
    // As the screen does once a TextureView is drawn, each one shown gets a surface.
    for (View v : shown(activity.getWindow().getDecorView(), new ArrayList<>())) {
      if (v instanceof TextureView t && !t.isAvailable() && t.getSurfaceTextureListener() != null) {
        SurfaceTexture surface = new SurfaceTexture(false);
        t.setSurfaceTexture(surface);
        t.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, t.getWidth(), t.getHeight());
      }
    }
    ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
    if (next != null) {
      ComponentName component = next.intent.getComponent();
      if (component == null) {
        // The device's document screens: a document to open comes from the browser (POST /__pick),
        // one to create is written under target/documents; anything else comes back cancelled.
        if (Intent.ACTION_OPEN_DOCUMENT.equals(next.intent.getAction())) {
          picking = next;
          picker = activity;
        } else if (Intent.ACTION_CREATE_DOCUMENT.equals(next.intent.getAction())) {
          Path file = Files.createDirectories(Path.of("target/documents"))
              .resolve(Path.of(next.intent.getStringExtra(Intent.EXTRA_TITLE)).getFileName());
          Uri uri = Uri.parse("content://stubs.documents/" + file.getFileName());
          shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            try { return Files.newOutputStream(file); } catch (IOException e) { throw new UncheckedIOException(e); }
          });
          System.out.println("Saving " + file.toAbsolutePath());
          shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, new Intent().setData(uri));
        } else if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(next.intent.getAction())) {
          // The device's settings screen, where the user lets this app install and comes back.
          top.pause();
          shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
          top.resume();
        } else {
          shadowOf(activity).receiveResult(next.intent, Activity.RESULT_CANCELED, null);
        }
        return;
      }
      top.pause();
      stack.push(Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class),
          next.intent).setup());
    } else if (activity.isFinishing()) {
      ShadowActivity finished = shadowOf(activity);
      top.pause().stop().destroy();
      stack.pop();
      if (stack.isEmpty()) {
        stack.push(Robolectric.buildActivity(MainActivity.class).setup());
        return;
      }
      shadowOf(stack.peek().get()).receiveResult(activity.getIntent(), finished.getResultCode(), finished.getResultIntent());
      stack.peek().resume();
    }
  }

  // The clickable views shown on top: those of a showing dialog, else the top activity's.
  private List<View> buttons() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
        : stack.peek().get().getWindow().getDecorView();
    return shown(root, new ArrayList<>()).stream().filter(v -> v.isClickable() && v.isEnabled()).toList();
  }

  private NotificationManager notifications() {
    return stack.peekLast().get().getSystemService(NotificationManager.class);
  }

  // The notifications the device shows: none while the app may not post them (Android 13 and later).
  private StatusBarNotification[] posted() {
    return stack.peekLast().get().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED ? notifications().getActiveNotifications() : new StatusBarNotification[0];
  }

  private static List<View> shown(View v, List<View> views) {
    if (!v.isShown()) return views;
    views.add(v);
    if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) shown(g.getChildAt(i), views);
    return views;
  }

  private static <T> T onMain(Callable<T> work) throws Exception {
    FutureTask<T> task = new FutureTask<>(work);
    new Handler(getMainLooper()).post(task);
    return task.get();
  }
}
