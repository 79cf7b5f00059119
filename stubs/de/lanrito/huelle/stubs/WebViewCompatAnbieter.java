/*
 * Stand-in for the WebView provider's message listeners and document-start scripts as
 * androidx.webkit installs them: keeps each listener by its object name and each script, and
 * hands a page's message to a listener as the provider would, collecting the replies.
 */
package de.lanrito.huelle.stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WebViewCompat.class)
public class WebViewCompatAnbieter {
    public static final Map<String, WebViewCompat.WebMessageListener> LISTENERS = new HashMap<>();
    public static final List<String> SCRIPTS = new ArrayList<>();

    @Implementation
    public static void addWebMessageListener(WebView webView, String name, Set<String> origins,
            WebViewCompat.WebMessageListener listener) {
        LISTENERS.put(name, listener);
    }

    @Implementation
    public static ScriptHandler addDocumentStartJavaScript(WebView webView, String script, Set<String> origins) {
        SCRIPTS.add(script);
        return () -> SCRIPTS.remove(script);
    }

    /** Hands a main-frame message from a page of the origin to the named listener; gives its replies. */
    public static List<String> senden(WebView webView, String name, String origin, String data) {
        List<String> antworten = new ArrayList<>();
        LISTENERS.get(name).onPostMessage(webView, new WebMessageCompat(data), Uri.parse(origin), true,
            new JavaScriptReplyProxy() {
                @Override
                public void postMessage(String message) {
                    antworten.add(message);
                }

                @Override
                public void postMessage(byte[] message) {
                }
            });
        return antworten;
    }

    @Resetter
    public static void reset() {
        LISTENERS.clear();
        SCRIPTS.clear();
    }
}
