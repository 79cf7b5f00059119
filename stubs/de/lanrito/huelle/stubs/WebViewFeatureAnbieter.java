/*
 * Stand-in for the WebView provider's feature list as androidx.webkit reads it: reports the two
 * features the plugins check, WEB_MESSAGE_LISTENER and DOCUMENT_START_SCRIPT, and no others.
 */
package de.lanrito.huelle.stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class WebViewFeatureAnbieter {
    @Implementation
    public static boolean isFeatureSupported(String feature) {
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature)
            || WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature);
    }
}
