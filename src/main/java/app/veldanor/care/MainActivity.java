package app.veldanor.care;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

/**
 * Hosts the Capacitor bridge, which renders the web app inside this
 * WebView. Besides that it only does four small things:
 *
 *  1. Force LIGHT mode so the system dark mode does not repaint the pages.
 *  2. Register the native bridge (ShellPlugin: gallery picking, layout
 *     metrics).
 *  3. Make sure push notifications land in a visible channel.
 *  4. Hand a notification-opened launch intent to the bridge.
 */
public class MainActivity extends BridgeActivity {

    /**
     * The order here matters: night mode and the plugin must be set before super.onCreate builds
     * the UI and loads the bridge, and the WebView settings can only be reached after it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 1. Force light — must run before super.onCreate builds the UI.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // 2. Bridge plugin — registered before super so it is present at load.
        registerPlugin(ShellPlugin.class);
        super.onCreate(savedInstanceState);

        // Switch off both WebView dark-rendering mechanisms as well.
        WebSettings ws = getBridge().getWebView().getSettings();
        // Each setter runs only when the installed WebView reports the feature, since
        // androidx.webkit throws on unsupported features.
        if (WebViewFeature.isFeatureSupported(
            WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(ws, false);
        }
        if (WebViewFeature.isFeatureSupported(
            WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(
                ws, WebSettingsCompat.FORCE_DARK_OFF);
        }

        // 3. Push channel.
        createNotificationChannel();

        // 4. Cold start from a notification: pass the launch intent to the
        // bridge so the FCM intent extras reach it.
        Intent launch = getIntent();
        // Only on a fresh launch, so a recreation such as rotation does not hand the same
        // notification over twice.
        if (savedInstanceState == null && launch != null
            && launch.getExtras() != null
            && launch.getExtras().containsKey("google.message_id")) {
            getBridge().onNewIntent(launch);
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        // An existing channel is left as it is, so edits to the name or description below never
        // reach installs that already have it.
        if (nm == null || nm.getNotificationChannel("tend_default") != null) return;
        NotificationChannel channel = new NotificationChannel(
            "tend_default", "마더베어 알림", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("부탁·근무 확인·정산 알림");
        nm.createNotificationChannel(channel);
    }
}
