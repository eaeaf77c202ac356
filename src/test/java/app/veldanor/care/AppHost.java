/*
 * Brings MainActivity up under Robolectric with a fake WebView provider in place, then talks to
 * its bridge the way page script would. post sends a plugin call through the WebView's
 * androidBridge interface under a fresh callback id, and answer polls the last script the bridge
 * evaluated until the reply to that id shows up. Both rely on await, which keeps draining the main
 * looper so that work handed back from other threads is delivered. launch must run before either,
 * and the tests that use it also register the ServiceWorkerController shadow.
 */
package app.veldanor.care;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;
import android.webkit.WebViewFactoryProvider;
import com.getcapacitor.MessageHandler;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Launches the app as Android does, in place of the device, and makes the calls that the web app
 * makes through the bridge. Robolectric has no WebView provider, so the device's WebView is stood
 * in for here: its package (a current version), its class loader, which holds the androidx.webkit
 * glue of org.chromium.support_lib_glue, and its service-worker controller.
 */
final class AppHost {
  /**
   * Only ever grows, so each post in a run gets an id (cb1, cb2, ...) that no earlier call used.
   */
  private static int callbacks;

  private AppHost() {}

  static ActivityController<MainActivity> launch(Intent intent) {
    return launch(MainActivity.class, intent);
  }

  static <T extends MainActivity> ActivityController<T> launch(Class<T> type, Intent intent) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.135";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // Takes every provider call that the handler below does not answer itself.
    Object factory = ReflectionHelpers.createDeepProxy(WebViewFactoryProvider.class);
    // The provider must be swapped in before setup runs onCreate, where the bridge builds its
    // WebView; only getWebViewClassLoader is answered here, with the test class loader, so
    // androidx.webkit finds SupportLibReflectionUtil among the test classes.
    ReflectionHelpers.setStaticField(ShadowWebView.class, "webViewFactoryProvider",
        Proxy.newProxyInstance(AppHost.class.getClassLoader(),
            new Class<?>[] {WebViewFactoryProvider.class},
            (proxy, method, args) -> method.getName().equals("getWebViewClassLoader")
                ? AppHost.class.getClassLoader() : method.invoke(factory, args)));
    // setup drives the activity through create, start and resume, so the bridge, its plugins and
    // the first page load already exist when this returns.
    return Robolectric.buildActivity(type, intent).setup();
  }

  /** Posts a call to VeldaNorShell as native-bridge.js does and returns its callback id. */
  static String post(MainActivity activity, String method, JSONObject options) throws Exception {
    String id = "cb" + ++callbacks;
    // The plugin's reply comes back later, carrying this same callbackId.
    JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", "VeldaNorShell")
        .put("methodName", method).put("options", options);
    ((MessageHandler) shadowOf(activity.getBridge().getWebView())
        .getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return id;
  }

  /** The answer to that call as it reaches the WebView, waited for up to ten seconds. */
  static JSONObject answer(MainActivity activity, String id) throws Exception {
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    // The bridge replies by evaluating window.Capacitor.fromNative({...}); cutting off the prefix
    // and the closing parenthesis leaves the JSON, e.g. fromNative({"callbackId":"cb2",...}) gives
    // {"callbackId":"cb2",...}.
    String prefix = "window.Capacitor.fromNative(";
    return await("no answer to " + id, () -> {
      // Only the most recent script is visible, so a reply that is followed by other evaluated
      // script before a poll is never seen, and the wait runs out.
      String js = webView.getLastEvaluatedJavascript();
      if (js == null || !js.startsWith(prefix)) return null;
      JSONObject answer = new JSONObject(js.substring(prefix.length(), js.length() - 1));
      // A reply to some other call counts as not answered yet.
      return id.equals(answer.getString("callbackId")) ? answer : null;
    });
  }

  /** What check gives once it is not null, idling the main looper while other threads work. */
  static <T> T await(String failure, Callable<T> check) throws Exception {
    // 1000 rounds with a 10 ms sleep make the ten-second limit, not counting the time that idle
    // and check take.
    for (int i = 0; i < 1000; i++) {
      // Runs the tasks posted to the main looper, such as results handed back from other threads,
      // before each check.
      shadowOf(Looper.getMainLooper()).idle();
      T value = check.call();
      if (value != null) return value;
      Thread.sleep(10);
    }
    throw new AssertionError(failure);
  }

  /** The service-worker controller that the WebView provider would give. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // Gives a new controller on each call; its settings are null, and any client set on it is
      // dropped.
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
