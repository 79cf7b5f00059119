/*
 * Colours the system status, navigation and side bars and forwards keyboard and back-button events
 * between the native shell and pages from ORIGIN. load injects bridge.js at document start and
 * registers a message listener that turns colour payloads into paintBars calls on the UI thread.
 * attach installs a layout listener that dispatches an eu-native-keyboard event only when keyboard
 * visibility or view size changes, plus a back handler that asks the page first and then falls
 * back to permitted WebView history. The lastIme, lastWidth and lastHeight fields hold the last
 * dispatched state, and navigationStarted clears lastIme.
 */
package de.lanrito.huelle;

import android.graphics.Color;
import android.os.Build;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;

import org.json.JSONObject;

@CapacitorPlugin(name = "NativeChrome")
public class NativeChromePlugin extends Plugin {
  /**
   * Serves as the listener's allowed-origin set, the injection scope for the bridge script and the
   * value passed to every AppAuthRules.origin and ShellRules check in this class.
   */
  private static final String ORIGIN = "https://suite.example";
  private android.view.ViewTreeObserver.OnGlobalLayoutListener keyboardLayout;
  /**
   * Null means nothing has been dispatched yet, so the next layout pass always sends an event
   * whatever the stored size.
   */
  private Boolean lastIme = null;
  private int lastWidth = -1;
  private int lastHeight = -1;

  @Override
  public void load() {
    // Both features are needed; without either one no listener or script is installed, and the
    // bars keep whatever colours the activity set.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
      || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      return;
    }

    try {
      String script = asset("native-chrome/bridge.js");
      WebViewCompat.addWebMessageListener(bridge.getWebView(), "euNativeChrome", Collections.singleton(ORIGIN), (view, message, sourceOrigin, isMain, proxy) -> {
        // Subframe messages are dropped, as are messages where either the sender origin or the
        // WebView's current URL fails AppAuthRules.origin.
        if (!isMain || !AppAuthRules.origin(sourceOrigin.toString(), ORIGIN) || !AppAuthRules.origin(view.getUrl(), ORIGIN)) return;
        try {
          JSONObject payload = new JSONObject(message.getData());
          Integer top = color(payload.optString("top"));
          Integer bottom = color(payload.optString("bottom"));
          // Top and bottom are required, while left and right fall back to top and bottom
          // respectively, so {top:"#112233",bottom:"#445566"} paints the start side #112233 and
          // the end side #445566.
          if (top == null || bottom == null) return;
          Integer start = color(payload.optString("left"));
          Integer end = color(payload.optString("right"));
          paintBars(top, bottom, start != null ? start : top, end != null ? end : bottom, payload.optBoolean("lightTop", false), payload.optBoolean("lightBottom", false));
        } catch (Exception ignored) {
        }
      });
      JSONObject config = new JSONObject().put("origin", ORIGIN).put("name", getContext().getString(R.string.app_name)).put("directUpdates", true);
      // The asset is expected to evaluate to a function; the config object is appended as its
      // single call argument.
      WebViewCompat.addDocumentStartJavaScript(bridge.getWebView(), script + "(" + config + ");", Collections.singleton(ORIGIN));
    } catch (Exception ignored) {
    }
  }

  private String asset(String name) throws Exception {
    try (var input = getContext().getAssets().open(name)) {
      var output = new java.io.ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
      return output.toString("UTF-8");
    }
  }

  static Integer color(String value) {
    // Only a hash plus exactly six hex digits passes, so "#fff" and "#80ffffff" both return null
    // instead of reaching parseColor.
    if (value == null || !value.matches("#[0-9a-fA-F]{6}")) return null;
    try { return Color.parseColor(value); } catch (IllegalArgumentException ignored) { return null; }
  }

  private void paintBars(int top, int bottom, int start, int end, boolean lightTop, boolean lightBottom) {
    getActivity().runOnUiThread(() -> {
      var window = getActivity().getWindow();
      window.setStatusBarColor(top);
      window.setNavigationBarColor(bottom);
      // The divider colour setter exists only from API 28, and it gets the bottom colour so no
      // contrasting line shows above the bar.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) window.setNavigationBarDividerColor(bottom);
      if (getActivity() instanceof MainActivity shell) shell.setSideColors(start, end);
      WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
      // The flags are inverted: lightTop true switches off the light appearance, which selects
      // light status-bar icons.
      controller.setAppearanceLightStatusBars(!lightTop);
      controller.setAppearanceLightNavigationBars(!lightBottom);
    });
  }

  public void navigationStarted() {
    // Clearing lastIme forces the keyboard listener to re-announce its state to the newly loaded
    // page on the next layout pass.
    lastIme = null;
  }

  @Override
  protected void handleOnDestroy() {
    if (keyboardLayout != null) bridge.getWebView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayout);
  }

  public void attach() {
    var view = bridge.getWebView();
    keyboardLayout = () -> {
      if (!AppAuthRules.origin(view.getUrl(), ORIGIN)) return;
      var insets = ViewCompat.getRootWindowInsets(view);
      if (insets == null) return;
      boolean open = insets.isVisible(WindowInsetsCompat.Type.ime());
      int width = view.getWidth();
      int height = view.getHeight();
      // Only notify the page when keyboard visibility or the view size changed.
      if (lastIme != null && lastIme == open && lastWidth == width && lastHeight == height) return;
      lastIme = open;
      lastWidth = width;
      lastHeight = height;
      // The boolean is concatenated as a bare true or false JavaScript literal, and the result
      // callback is ignored.
      view.evaluateJavascript("window.dispatchEvent(new CustomEvent('eu-native-keyboard',{detail:{open:" + open + "}}))", null);
    };
    view.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayout);

    getActivity().getOnBackPressedDispatcher().addCallback(getActivity(), new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        WebView web = bridge.getWebView();
        // Outside ORIGIN the page is never asked; only the history rules decide, and otherwise the
        // task is sent to the background instead of finishing the activity.
        if (!AppAuthRules.origin(web.getUrl(), ORIGIN)) {
          if (!stepBack(web)) getActivity().moveTaskToBack(true);
          return;
        }
        // The callback receives the JSON text of the expression, which is "true" only when back()
        // returns strict true; a missing lanriToChrome yields "false" and falls through to
        // history.
        web.evaluateJavascript("window.lanriToChrome?.back()===true", value -> {
          if ("true".equals(value)) return;
          if (!stepBack(web)) getActivity().moveTaskToBack(true);
        });
      }
    });
  }

  private boolean stepBack(WebView web) {
    var history = web.copyBackForwardList();
    var current = history.getCurrentIndex();
    // An index of 0, or -1 for an empty list, means there is no earlier entry to return to.
    if (current <= 0) return false;
    var previous = history.getItemAtIndex(current - 1);
    // goBack runs only when the immediately previous entry passes ShellRules.mayReturnTo, so older
    // permitted entries behind a rejected one are never reached.
    if (previous == null || !ShellRules.mayReturnTo(previous.getUrl(), ORIGIN, "/app/intelligence/")) return false;
    web.goBack();
    return true;
  }
}
