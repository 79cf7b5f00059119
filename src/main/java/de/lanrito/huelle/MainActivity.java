/*
 * Hosts the Capacitor bridge WebView and adapts it to the suite: plugins are registered before
 * super.onCreate, and the bridge and its plugins are used only after it. Each page start notifies
 * the NativeFiles and NativeChrome plugins. A main-frame link that matches AppAuthRules.plainStart
 * is handed to NativeAuthPlugin.startPlain, and the bridge error URL gets an offline page injected
 * by script. Web dialogs are shown as native dialogs, downloads are passed to DownloadManager, and
 * VIEW intents are routed into the WebView. Side colours kept in fields are repainted after
 * configuration changes, and cookies are flushed on pause and stop.
 */
package de.lanrito.huelle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    /**
     * Both colours stay null until setSideColors runs, and paintSides skips painting whenever the
     * chosen colour is null.
     */
    private Integer leftColor;
    private Integer rightColor;
    @Override
    public void onCreate(Bundle gespeicherterZustand) {
        registerPlugin(NativeAuthPlugin.class);
        registerPlugin(NativeFilesPlugin.class);
        registerPlugin(NativeChromePlugin.class);
        registerPlugin(HuellePlugin.class);
        registerPlugin(ApkUpdatePlugin.class);
        if ("meet".equals("intelligence")) {
            registerPlugin(GespraechPlugin.class);
        }
        // super.onCreate creates the bridge, so every bridge.getPlugin call below must stay after
        // it.
        super.onCreate(gespeicherterZustand);
        ((NativeAuthPlugin) bridge.getPlugin("NativeAuth").getInstance()).attach();
        ((NativeChromePlugin) bridge.getPlugin("NativeChrome").getInstance()).attach();
        // The client subclasses BridgeWebViewClient and calls super in each override, so the
        // bridge's own page handling is kept.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                // Plugins hear about the navigation before the bridge's default onPageStarted
                // runs, and each handle is checked for null before use.
                PluginHandle files = bridge.getPlugin("NativeFiles");
                if (files != null) {
                    ((NativeFilesPlugin) files.getInstance()).navigationStarted();
                }
                PluginHandle chrome = bridge.getPlugin("NativeChrome");
                if (chrome != null) {
                    ((NativeChromePlugin) chrome.getInstance()).navigationStarted();
                }
                super.onPageStarted(webView, url, favicon);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // Only the bridge's error URL triggers the offline page, and a null URL is
                // ignored.
                if (url == null || !url.equals(bridge.getErrorUrl())) return;
                offlineSeite(webView);
            }

            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView webView,
                    WebResourceRequest request
            ) {
                String plain = request.getUrl().toString();
                // Every URL that matches plainStart is consumed here and never loads in the
                // WebView. The native sign-in starts only for a main-frame navigation from a page
                // on the suite origin, and in that case startPlain's result is returned.
                if (AppAuthRules.plainStart(plain, "https://suite.example", "intelligence")) {
                    if (
                        request.isForMainFrame()
                        && AppAuthRules.origin(webView.getUrl(), "https://suite.example")
                    ) {
                        PluginHandle auth = bridge.getPlugin("NativeAuth");
                        if (auth != null) {
                            return ((NativeAuthPlugin) auth.getInstance()).startPlain(request.getUrl());
                        }
                    }
                    return true;
                }
                // A subframe load is blocked (true) unless embeddedScheme accepts its scheme.
                if (!request.isForMainFrame()) {
                    return !AppAuthRules.embeddedScheme(request.getUrl().getScheme());
                }
                return super.shouldOverrideUrlLoading(webView, request);
            }
        });

        WebView webView = bridge.getWebView();
        // A minimum font size of 1 keeps the WebView from enlarging small text the page asks for.
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);
        webView.setWebChromeClient(new Dialoge(bridge));
        // The content length is dropped, because herunterladen leaves the size to DownloadManager.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
            herunterladen(url, userAgent, contentDisposition, mimeType)
        );

        kanalAnlegen();
        // The launch intent goes through the same routing as intents that arrive later in
        // onNewIntent.
        oeffnen(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        oeffnen(intent);
    }

    /**
     * Only ACTION_VIEW intents with data are routed. The "auth" host is left to NativeAuthPlugin,
     * and a null route from ShellRules means the URI is ignored.
     */
    private void oeffnen(Intent intent) {
        if (intent == null) {
            return;
        }
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) {
            return;
        }
        Uri uri = intent.getData();
        if ("auth".equals(uri.getHost())) {
            return;
        }

        String ziel = ShellRules.route(HuellePlugin.config(this), uri.toString());
        if (ziel == null) {
            return;
        }

        // Clearing the data means code that reads this intent again finds nothing left to route.
        intent.setData(null);
        // Posting defers the load to the UI queue, so it runs after the current setup work such as
        // onCreate has finished.
        bridge.getWebView().post(() -> bridge.getWebView().loadUrl(ziel));
    }

    /**
     * Hides the splash first so the offline page is visible. It then reads zeichen.svg as UTF-8 in
     * 8 KB chunks; if the asset cannot be read, the text is sent empty.
     */
    private void offlineSeite(WebView webView) {
        startbildWeg();
        String zeichen = "";
        try (InputStream in = getAssets().open("zeichen.svg")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] puffer = new byte[8192];
            int gelesen;
            while ((gelesen = in.read(puffer)) != -1) {
                bytes.write(puffer, 0, gelesen);
            }
            zeichen = bytes.toString("UTF-8");
        } catch (Exception e) {
            // Zeichen bleibt leer.
        }
        try {
            JSONObject daten = new JSONObject()
                .put("ziel", "https://suite.example/app/intelligence/")
                .put("name", getString(R.string.app_name))
                .put("zeichen", zeichen);
            // The JSON text is also a valid JavaScript object literal, and the && guard calls
            // euOffline only when the error page defines it. Any failure here is swallowed.
            webView.evaluateJavascript("window.euOffline&&window.euOffline(" + daten + ")", null);
        } catch (Exception e) {
        }
    }

    // Startbild ueber das SplashScreen-Plugin ausblenden; der MessageHandler der Bridge ist privat.
    private void startbildWeg() {
        // Builds a call on the SplashScreen plugin's "hide" method with empty options. Any
        // reflection or call failure is swallowed, and the splash is then left as it is.
        try {
            Field feld = Bridge.class.getDeclaredField("msgHandler");
            feld.setAccessible(true);
            PluginCall aufruf = new PluginCall(
                (MessageHandler) feld.get(bridge), "SplashScreen", "-1", "hide", new JSObject()
            );
            bridge.callPluginMethod("SplashScreen", "hide", aufruf);
        } catch (Exception e) {
        }
    }

    /**
     * Stores both colours, either of which may be null, then repaints at once with the current
     * insets.
     */
    void setSideColors(Integer left, Integer right) {
        leftColor = left;
        rightColor = right;
        paintSides();
    }

    // Fensterhintergrund: linke Farbe nur bei einer Aussparung am linken Rand, sonst die rechte.
    private void paintSides() {
        Integer color = rightColor;
        // Below API 28 there is no cutout API, so the right colour is always used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout cutout = (insets != null) ? insets.getDisplayCutout() : null;
            // Example: a cutout with a left safe inset of 80 px picks leftColor, while a notch on
            // the right edge gives a left inset of 0 and picks rightColor.
            boolean leftNotch = (cutout != null) && cutout.getSafeInsetLeft() > 0;
            color = leftNotch ? leftColor : rightColor;
        }
        if (color != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posting runs paintSides later on the UI thread, once the decor view's root insets can
        // reflect the new configuration.
        getWindow().getDecorView().post(this::paintSides);
    }

    private void herunterladen(String adresse, String userAgent, String disposition, String mimetype) {
        // blob: and data: URLs are skipped silently, because DownloadManager can only fetch
        // network URLs.
        if (adresse.startsWith("blob:") || adresse.startsWith("data:")) {
            return;
        }
        if (!adresse.startsWith("https://") && !("https://suite.example".startsWith("http://") && adresse.startsWith("http://"))) {
            return;
        }
        try {
            String dateiname = URLUtil.guessFileName(adresse, disposition, mimetype);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(adresse));
            // Cookies nur an die eigene Herkunft weitergeben.
            if (AppAuthRules.origin(adresse, "https://suite.example")) {
                String cookie = CookieManager.getInstance().getCookie(adresse);
                if (cookie != null) {
                    request.addRequestHeader("Cookie", cookie);
                }
            }
            // The WebView's user agent is sent along so the server sees the same client as for the
            // page.
            request.addRequestHeader("User-Agent", userAgent);
            request.setMimeType(mimetype);
            request.setTitle(dateiname);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // From API 29 the file goes to the public Downloads folder. On older versions it goes
            // to the app-specific external Downloads folder, which needs no storage permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, dateiname);
            } else {
                request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, dateiname);
            }
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            manager.enqueue(request);
            Toast.makeText(this, getString(R.string.download_laeuft, dateiname), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.download_fehler, Toast.LENGTH_SHORT).show();
        }
    }

    // Cookies beim Verlassen der Activity auf den Speicher schreiben.
    @Override
    public void onPause() {
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public void onStop() {
        // Cookies are flushed again on stop as well as on pause, each time before the superclass
        // call.
        CookieManager.getInstance().flush();
        super.onStop();
    }

    private void kanalAnlegen() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        // An existing "nachrichten" channel is left untouched, so its settings are never reset.
        if (manager.getNotificationChannel("nachrichten") != null) {
            return;
        }
        NotificationChannel kanal = new NotificationChannel(
            "nachrichten", getString(R.string.kanal_nachrichten), NotificationManager.IMPORTANCE_HIGH
        );
        kanal.setDescription(getString(R.string.kanal_nachrichten_text));
        // Auf dem Sperrbildschirm ohne Inhalt anzeigen.
        kanal.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(kanal);
    }

    // Web-Dialoge nativ mit dem App-Namen als Titel.
    private static final class Dialoge extends BridgeWebChromeClient {
        Dialoge(Bridge bridge) {
            super(bridge);
        }

        /**
         * True when the view's context is not an Activity or that Activity is finishing. The
         * handlers then return true, so WebView shows no dialog of its own either.
         */
        private boolean gone(WebView view) {
            return !(view.getContext() instanceof Activity)
                    || ((Activity) view.getContext()).isFinishing();
        }

        @Override
        public boolean onJsAlert(
                WebView view, String url, String message, JsResult result) {
            if (gone(view)) { return true; }
            new AlertDialog.Builder(view.getContext())
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (d, w) -> result.confirm())
                .setOnCancelListener(d -> result.cancel())
                .show();
            return true;
        }

        @Override
        public boolean onJsConfirm(
                WebView view, String url, String message, JsResult result) {
            if (gone(view)) { return true; }
            // OK confirms and both Cancel and dismissal cancel, so the page's confirm() gets true
            // or false.
            new AlertDialog.Builder(view.getContext())
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (d, w) -> result.confirm())
                .setNegativeButton(android.R.string.cancel, (d, w) -> result.cancel())
                .setOnCancelListener(d -> result.cancel())
                .show();
            return true;
        }

        @Override
        public boolean onJsPrompt(
                WebView view, String url, String message, String defaultValue,
                JsPromptResult result) {
            if (gone(view)) { return true; }
            EditText eingabe = new EditText(view.getContext());
            // A null default value becomes an empty field.
            eingabe.setText(defaultValue == null ? "" : defaultValue);
            eingabe.setSingleLine(true);
            // 20 dp is converted to pixels for the side padding, for example 55 px at density
            // 2.75.
            int raender = (int) (20 * view.getResources()
                .getDisplayMetrics().density);
            FrameLayout rahmen = new FrameLayout(view.getContext());
            rahmen.setPadding(raender, 0, raender, 0);
            rahmen.addView(eingabe);
            new AlertDialog.Builder(view.getContext())
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setView(rahmen)
                .setPositiveButton(android.R.string.ok,
                    (d, w) -> result.confirm(eingabe.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (d, w) -> result.cancel())
                .setOnCancelListener(d -> result.cancel())
                .show();
            return true;
        }
    }
}
