/*
 * Answers androidx.webkit's feature and settings lookups through proxies, with a static map
 * holding each WebSettings' darkening flag.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebSettings;
import java.lang.reflect.InvocationHandler;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Test stand-in for the glue that the device's WebView APK ships for androidx.webkit, which
 * Robolectric does not have: it reports algorithmic darkening as supported and keeps that setting
 * per WebSettings, allowed until it is set.
 */
public final class SupportLibReflectionUtil {
  /**
   * Weak keys let an entry go once its WebSettings is collected; the map is shared by every
   * WebView in the process.
   */
  private static final Map<WebSettings, Boolean> DARKENING = new WeakHashMap<>();

  private SupportLibReflectionUtil() {}

  /** What androidx.webkit looks up in the WebView's class loader. */
  public static InvocationHandler createWebViewProviderFactory() {
    return (proxy, method, args) -> {
      switch (method.getName()) {
        case "getSupportedFeatures": return new String[] {"ALGORITHMIC_DARKENING"};
        case "getWebkitToCompatConverter":
          // Whatever converter method is called, its first argument is taken as the WebSettings to
          // wrap.
          return (InvocationHandler) (p, m, a) -> settings((WebSettings) a[0]);
        // Any other call fails with the method's name, so an unhandled lookup shows up at once.
        default: throw new UnsupportedOperationException(method.getName());
      }
    };
  }

  private static InvocationHandler settings(WebSettings settings) {
    return (proxy, method, args) -> {
      switch (method.getName()) {
        case "setAlgorithmicDarkeningAllowed": DARKENING.put(settings, (Boolean) args[0]); return null;
        case "isAlgorithmicDarkeningAllowed": return DARKENING.getOrDefault(settings, true);
        default: throw new UnsupportedOperationException(method.getName());
      }
    };
  }
}
