package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.getcapacitor.JSObject;

import de.lanrito.huelle.stubs.WebViewCompatAnbieter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private static final String SUITE = "https://suite.example/app/intelligence/";

    static ActivityController<MainActivity> starten(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String geladen(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void suiteLinksOeffnenInDerApp() {
        ActivityController<MainActivity> controller = starten(new Intent(Intent.ACTION_VIEW, Uri.parse(SUITE + "chat/1")));
        assertEquals(SUITE + "chat/1", geladen(controller.get()));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(SUITE + "chat/2")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SUITE + "chat/2", geladen(controller.get()));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://fremd.example/app/intelligence/")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SUITE + "chat/2", geladen(controller.get()));
    }

    @Test
    public void regelnFuerLinksUndVerlauf() {
        JSObject config = HuellePlugin.config(RuntimeEnvironment.getApplication());
        assertEquals(SUITE + "chat", ShellRules.route(config, SUITE + "chat"));
        assertNull(ShellRules.route(config, "https://suite.example/app/kalender/"));
        assertNull(ShellRules.route(config, "http://suite.example/app/intelligence/"));
        assertTrue(ShellRules.mayReturnTo("https://suite.example/app/intelligence", "https://suite.example", "/app/intelligence/"));
        assertFalse(ShellRules.mayReturnTo("https://suite.example/app/intelligencex/", "https://suite.example", "/app/intelligence/"));
        assertFalse(ShellRules.mayReturnTo(SUITE + "../../konto", "https://suite.example", "/app/intelligence/"));
        assertFalse(ShellRules.mayReturnTo("https://fremd.example/app/intelligence/", "https://suite.example", "/app/intelligence/"));
    }

    @Test
    public void farbenFuerLeistenUndSeiten() {
        MainActivity activity = starten(new Intent(Intent.ACTION_MAIN)).get();
        WebView webView = activity.getBridge().getWebView();
        WebViewCompatAnbieter.senden(webView, "euNativeChrome", "https://suite.example",
            "{\"top\":\"#112233\",\"bottom\":\"#445566\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xff112233, activity.getWindow().getStatusBarColor());
        assertEquals(0xff445566, activity.getWindow().getNavigationBarColor());
        assertEquals(0xff445566, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        WebViewCompatAnbieter.senden(webView, "euNativeChrome", "https://suite.example",
            "{\"top\":\"#fff\",\"bottom\":\"#000000\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xff112233, activity.getWindow().getStatusBarColor());
        assertEquals(0xff445566, activity.getWindow().getNavigationBarColor());
    }

    @Test
    public void tastaturEreignisNurBeiAenderung() {
        WebView webView = starten(new Intent(Intent.ACTION_MAIN)).get().getBridge().getWebView();
        webView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("'eu-native-keyboard',{detail:{open:false}}"));
        webView.evaluateJavascript("anders", null);
        webView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("anders", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void zurueckErstSeiteDannVerlaufSonstHintergrund() {
        MainActivity activity = starten(new Intent(Intent.ACTION_MAIN)).get();
        WebView webView = activity.getBridge().getWebView();
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(0, shadowOf(webView).getGoBackInvocations());

        activity = starten(new Intent(Intent.ACTION_MAIN)).get();
        webView = activity.getBridge().getWebView();
        shadowOf(webView).pushEntryToHistory(SUITE);
        shadowOf(webView).pushEntryToHistory(SUITE + "chat/1");
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void offlineSeiteBekommtZielNameUndZeichen() {
        MainActivity activity = starten(new Intent(Intent.ACTION_MAIN)).get();
        WebView webView = activity.getBridge().getWebView();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, activity.getBridge().getErrorUrl());
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("window.euOffline&&window.euOffline({"));
        assertTrue(script.contains("\"ziel\":\"https:\\/\\/suite.example\\/app\\/intelligence\\/\""));
        assertTrue(script.contains("\"name\":\"Intelligence\""));
        assertTrue(script.contains("<circle"));
    }

    @Test
    public void webDialogeSindNativ() {
        MainActivity activity = starten(new Intent(Intent.ACTION_MAIN)).get();
        WebView webView = activity.getBridge().getWebView();
        WebChromeClient client = shadowOf(webView).getWebChromeClient();

        JsResult alert = new JsResult(ergebnis -> { });
        assertTrue(client.onJsAlert(webView, SUITE, "Hallo", alert));
        klicken(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alert.getResult());

        JsResult confirm = new JsResult(ergebnis -> { });
        client.onJsConfirm(webView, SUITE, "Sicher?", confirm);
        klicken(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(confirm.getResult());

        JsPromptResult prompt = new JsPromptResult(ergebnis -> { });
        client.onJsPrompt(webView, SUITE, "Name?", null, prompt);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0)).setText("Anna");
        klicken(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Anna", prompt.getStringResult());
    }

    private static void klicken(int knopf) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Intelligence", shadowOf(dialog).getTitle().toString());
        dialog.getButton(knopf).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsGehenAnDenDownloadManager() {
        MainActivity activity = starten(new Intent(Intent.ACTION_MAIN)).get();
        WebView webView = activity.getBridge().getWebView();
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        shadowOf(webView).getDownloadListener().onDownloadStart("blob:https://suite.example/1", "UA", null, "text/plain", 3);
        assertEquals(0, shadowOf(manager).getRequestCount());
        shadowOf(webView).getDownloadListener().onDownloadStart("https://suite.example/dateien/bericht.pdf", "UA",
            "attachment; filename=\"bericht.pdf\"", "application/pdf", 3);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals("Download läuft: bericht.pdf", ShadowToast.getTextOfLatestToast());
    }
}
