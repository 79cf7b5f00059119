/*
 * Runs a sign-in handshake between the suite page and an external browser. load checks two WebView
 * features, reads two asset scripts, and installs a message listener and a document-start script
 * limited to the suite origin. A page request or a plain start link calls begin, which saves a
 * verifier and state in AppAuthStore, then openSuite, which opens the start URL outside the app.
 * The browser returns through an "auth" URI on the custom scheme, which is held in incoming.
 * deliver then consumes it once a suite page has loaded: it takes the stored transaction and runs
 * the redemption script with the code and verifier.
 */
package de.lanrito.huelle;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

@CapacitorPlugin(name = "NativeAuth")
public class NativeAuthPlugin extends Plugin {
    /**
     * supported gates startPlain and deliver. documentReady is true only after a suite-origin page
     * has loaded, and incoming holds one pending return URI, which a newer one replaces.
     */
    private AppAuthStore store;
    private boolean supported;
    private boolean documentReady;
    private Uri incoming;
    private String bridgeScript;
    private String redemptionScript;

    private String scheme() {
        // With the https origin shown, the suffix is empty; only an http origin would add "-test".
        String suffix = "https://suite.example".startsWith("http://") ? "-test" : "";
        return getContext().getString(R.string.custom_url_scheme) + suffix;
    }

    private void problem() {
        Toast.makeText(getContext(), "Anmeldung konnte nicht übernommen werden. Bitte erneut anmelden.", Toast.LENGTH_LONG).show();
    }

    /**
     * Reads native-auth/<name> as UTF-8 and throws if it is missing, which load turns into
     * supported = false.
     */
    private String asset(String name) throws Exception {
        try (InputStream input = getContext().getAssets().open("native-auth/" + name)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toString("UTF-8");
        }
    }

    @Override
    public void load() {
        store = new AppAuthStore(getContext());
        // Both features are required; if either is missing, nothing is installed and sign-in stays
        // unsupported.
        supported = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
            && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
        if (!supported) return;
        try {
            bridgeScript = asset("bridge.js");
            redemptionScript = asset("redeem.js");
            JSONObject config = new JSONObject()
                .put("origin", "https://suite.example")
                .put("client", "app:intelligence")
                .put("scheme", scheme())
                .put("suite", AppAuthRules.suite("intelligence"));
            WebViewCompat.addWebMessageListener(
                bridge.getWebView(),
                "euNativeAuth",
                Collections.singleton("https://suite.example"),
                (view, message, source, mainFrame, reply) -> {
                    // Messages are handled only from the main frame, and only when both the sender
                    // and the current page are on the suite origin.
                    if (!mainFrame || !AppAuthRules.origin(source.toString(), "https://suite.example")
                        || !AppAuthRules.origin(view.getUrl(), "https://suite.example")) return;
                    JSONObject response = new JSONObject();
                    try {
                        JSONObject request = new JSONObject(message.getData());
                        String id = request.getString("id");
                        // The id must be 1 to 12 digits: "42" passes, while "abc" or a 13-digit
                        // value gets no reply at all.
                        if (!id.matches("[0-9]{1,12}")) return;
                        response.put("id", id);
                        String action = request.getString("action");
                        if (action.equals("flush")) {
                            CookieManager.getInstance().flush();
                            reply.postMessage(response.put("value", true).toString());
                            return;
                        }
                        // "suite" is accepted only when AppAuthRules.suite allows it, otherwise it
                        // falls into the error reply. "begin" returns the state and challenge,
                        // while the verifier stays in the store.
                        if (action.equals("begin") || (action.equals("suite") && AppAuthRules.suite("intelligence"))) {
                            JSONObject begin = begin();
                            if (action.equals("suite")) {
                                openSuite(begin, request.optString("weiter", null));
                                response.put("value", true);
                            } else {
                                response.put("value", new JSONObject()
                                    .put("state", begin.getString("state"))
                                    .put("challenge", AppAuthRules.challenge(begin.getString("verifier"))));
                            }
                        } else {
                            throw new Exception("action");
                        }
                    } catch (Exception error) {
                        // Bad JSON, missing fields, an unknown action or a failed openSuite all
                        // reply with this error text, carrying the id if it was already set.
                        try { response.put("error", "Anmeldung nicht verfügbar"); } catch (Exception ignored) {}
                    }
                    reply.postMessage(response.toString());
                });
            // The asset is followed by "(config);", so bridge.js must evaluate to a function that
            // takes the config object.
            WebViewCompat.addDocumentStartJavaScript(
                bridge.getWebView(),
                bridgeScript + "(" + config + ");",
                Collections.singleton("https://suite.example"));
            // A cold start through an auth link is kept in incoming until a suite page has loaded.
            Uri launch = getActivity().getIntent().getData();
            if (launch != null && scheme().equals(launch.getScheme()) && "auth".equals(launch.getHost())) incoming = launch;
        } catch (Exception error) {
            supported = false;
            problem();
        }
    }

    /**
     * Called by MainActivity after super.onCreate. Every loaded page retries deliver, so a return
     * that arrived before the page was ready is not lost.
     */
    void attach() {
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView webView) {
                documentReady = false;
            }

            @Override
            public void onPageLoaded(WebView webView) {
                documentReady = AppAuthRules.origin(webView.getUrl(), "https://suite.example");
                deliver();
            }
        });
    }

    /**
     * Creates and saves a new transaction, holding the origin and creation time along with the
     * random verifier and state.
     */
    private JSONObject begin() throws Exception {
        JSONObject transaction = new JSONObject()
            .put("verifier", AppAuthRules.random(32))
            .put("state", AppAuthRules.random(24))
            .put("origin", "https://suite.example")
            .put("at", System.currentTimeMillis());
        store.save(transaction);
        return transaction;
    }

    private void openSuite(JSONObject transaction, String path) throws Exception {
        String url = AppAuthRules.start("https://suite.example", "intelligence", scheme(), AppAuthRules.challenge(transaction.getString("verifier")), transaction.getString("state"), path);
        try {
            // If the start URL cannot be opened, the saved transaction is cleared before the error
            // is rethrown.
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception error) {
            store.clear();
            throw error;
        }
    }

    /**
     * Returns true whenever the link matches, so the WebView never loads it; failures show only a
     * toast.
     */
    boolean startPlain(Uri uri) {
        if (!AppAuthRules.plainStart(uri.toString(), "https://suite.example", "intelligence")) return false;
        if (!supported) {
            problem();
            return true;
        }
        try {
            JSONObject transaction = begin();
            openSuite(transaction, uri.getQueryParameter("weiter"));
        } catch (Exception error) {
            problem();
        }
        return true;
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        // Only "auth" URIs on this plugin's scheme are taken; MainActivity.oeffnen skips that host
        // itself.
        Uri uri = intent.getData();
        if (uri != null && scheme().equals(uri.getScheme()) && "auth".equals(uri.getHost())) {
            incoming = uri;
            deliver();
        }
    }

    private void deliver() {
        // Both page load and new intents call this, so the redemption runs after whichever of the
        // two comes last.
        if (incoming == null || !supported || !documentReady) return;
        if (!AppAuthRules.origin(bridge.getWebView().getUrl(), "https://suite.example")) return;
        Uri uri = incoming;
        // incoming is cleared before parsing, so a failing return URI is never retried.
        incoming = null;
        try {
            Map<String, String> result = AppAuthRules.parseReturn(uri.toString(), scheme());
            if (result == null) throw new Exception("return");
            // The transaction is taken by state, and the exchange goes ahead only if its state and
            // origin match the return.
            JSONObject transaction = store.take(result.get("state"), "https://suite.example");
            if (transaction == null || !result.get("state").equals(transaction.getString("state")) || !"https://suite.example".equals(transaction.getString("origin"))) throw new Exception("return");
            JSONObject request = new JSONObject()
                .put("origin", "https://suite.example")
                .put("client", "app:intelligence")
                .put("code", result.get("code"))
                .put("state", result.get("state"))
                .put("verifier", transaction.getString("verifier"))
                .put("endpoint", AppAuthRules.base("intelligence") + "/app/einloesen")
                .put("start", "/app/intelligence/");
            // redeem.js is called with the request, so it must evaluate to a function, like
            // bridge.js.
            bridge.getWebView().evaluateJavascript(redemptionScript + "(" + request + ");", null);
        } catch (Exception error) {
            problem();
        }
    }
}
