/*
 * Launches MainActivity through AppHost and checks what its start-up does. On a dark system it
 * forces light mode and turns algorithmic darkening off, it makes the notification channel only
 * when the channel is missing, and on a fresh launch it hands a notification's launch intent to
 * the plugins a second time. CountingActivity adds IntentCounter to the bridge so that the intents
 * plugins receive can be counted; that list is static and is cleared between phases.
 */
package app.veldanor.care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.webkit.WebView;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.webkit.WebSettingsCompat;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class MainActivityTest {

  /** Job 1: with the system in dark mode, the app comes up light with its bridge loaded. */
  @Test
  @Config(qualifiers = "night")
  public void launchForcesLightAndLoadsTheBridge() {
    MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
    // The night qualifier makes the system dark, so light mode here can only come from the app's
    // own override.
    assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    assertEquals(Configuration.UI_MODE_NIGHT_NO,
        activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    assertNotNull(activity.getBridge().getPlugin("VeldaNorShell"));
    WebView webView = activity.getBridge().getWebView();
    // A non-null URL shows that the bridge started loading its page during launch.
    assertNotNull(shadowOf(webView).getLastLoadedUrl());
    assertFalse(WebSettingsCompat.isAlgorithmicDarkeningAllowed(webView.getSettings()));
  }

  /** Job 2: the channel is made once; one that exists already is left as it is. */
  @Test
  public void notificationChannel() {
    NotificationManager nm = RuntimeEnvironment.getApplication()
        .getSystemService(NotificationManager.class);
    AppHost.launch(new Intent(Intent.ACTION_MAIN));
    NotificationChannel channel = nm.getNotificationChannel("tend_default");
    assertEquals("마더베어 알림", channel.getName());
    assertEquals("부탁·근무 확인·정산 알림", channel.getDescription());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

    // Deleting first lets a channel with the same id be made with other values; the second launch
    // must then leave its name and importance alone.
    nm.deleteNotificationChannel("tend_default");
    nm.createNotificationChannel(
        new NotificationChannel("tend_default", "old", NotificationManager.IMPORTANCE_LOW));
    AppHost.launch(new Intent(Intent.ACTION_MAIN));
    assertEquals("old", nm.getNotificationChannel("tend_default").getName());
    assertEquals(NotificationManager.IMPORTANCE_LOW,
        nm.getNotificationChannel("tend_default").getImportance());
  }

  /** Job 3: a notification's launch intent reaches the plugins once more, on a fresh launch only. */
  @Test
  public void notificationLaunchIntentReachesThePlugins() {
    Intent fromNotification = new Intent(Intent.ACTION_MAIN).putExtra("google.message_id", "m1");
    ActivityController<CountingActivity> launch =
        AppHost.launch(CountingActivity.class, fromNotification);
    // BridgeActivity.load hands every launch intent over once; MainActivity adds one.
    assertEquals(2, IntentCounter.received.size());
    // Index 1 is the extra hand-over, and it carries the notification's message id unchanged.
    assertEquals("m1", IntentCounter.received.get(1).getStringExtra("google.message_id"));

    // The list is static, so it is emptied before each phase, or the counts would pile up.
    IntentCounter.received.clear();
    // recreate restores from saved state, and then only the ordinary hand-over is expected, which
    // limits the extra one to a fresh launch.
    launch.recreate();
    assertEquals(1, IntentCounter.received.size());

    IntentCounter.received.clear();
    // An extra other than google.message_id does not trigger the second hand-over.
    AppHost.launch(CountingActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("other", "x"));
    assertEquals(1, IntentCounter.received.size());
  }

  /** MainActivity with one more plugin on its bridge, which counts the intents it is handed. */
  public static class CountingActivity extends MainActivity {
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
      // Registered before super.onCreate, where the bridge is built, so the plugin is on the
      // bridge from the start.
      registerPlugin(IntentCounter.class);
      super.onCreate(savedInstanceState);
    }
  }

  @CapacitorPlugin(name = "IntentCounter")
  public static class IntentCounter extends Plugin {
    /**
     * Static, so entries survive recreate, which builds a new plugin instance; it is not reset
     * between tests, so the first count assumes that no other test has launched CountingActivity.
     */
    static final List<Intent> received = new ArrayList<>();

    @Override
    protected void handleOnNewIntent(Intent intent) {
      received.add(intent);
    }
  }
}
