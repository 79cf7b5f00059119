/*
 * Stand-in for the Chromium WebView provider, the host that renders pages on a phone and that
 * Robolectric does not have. Beside Robolectric's own ShadowWebView it gives a current WebView
 * package, so that Capacitor's minimum-version check passes, and reports each page as fully
 * loaded, as the renderer does when it calls onPageFinished.
 */
package de.lanrito.huelle.stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewAnbieter extends ShadowWebView {
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.webview";
        info.versionName = "130.0.0.0";
        return info;
    }

    @Implementation
    protected int getProgress() {
        return 100;
    }
}
