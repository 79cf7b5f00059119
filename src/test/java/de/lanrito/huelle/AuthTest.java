package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import de.lanrito.huelle.stubs.WebViewCompatAnbieter;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    private static final String SUITE = "https://suite.example";

    private static String senden(WebView webView, String data) {
        return WebViewCompatAnbieter.senden(webView, "euNativeAuth", SUITE, data).get(0);
    }

    private static Uri geoeffnet(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }

    private static void zurueck(ActivityController<MainActivity> controller, String state) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("de.lanrito.huelle://auth?code=C1&state=" + state)));
        WebView webView = controller.get().getBridge().getWebView();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, SUITE + "/app/intelligence/");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anmeldungUeberDieSuite() throws Exception {
        ActivityController<MainActivity> controller = ShellTest.starten(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        WebView webView = activity.getBridge().getWebView();
        JSONObject begin = new JSONObject(senden(webView, "{\"id\":\"1\",\"action\":\"begin\"}")).getJSONObject("value");
        assertFalse(begin.getString("state").isEmpty());
        assertFalse(begin.getString("challenge").isEmpty());

        assertEquals("{\"id\":\"2\",\"value\":true}", senden(webView, "{\"id\":\"2\",\"action\":\"suite\",\"weiter\":\"/app/intelligence/chat\"}"));
        Uri start = geoeffnet(activity);
        assertEquals("/anmelden/app", start.getPath());
        assertEquals("app:intelligence", start.getQueryParameter("client"));
        assertEquals("de.lanrito.huelle://auth", start.getQueryParameter("return"));
        assertEquals("/app/intelligence/chat", start.getQueryParameter("weiter"));

        zurueck(controller, start.getQueryParameter("state"));
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.contains("fetch(request.endpoint"));
        assertTrue(script.contains("\"code\":\"C1\""));
        Matcher verifier = Pattern.compile("\"verifier\":\"([^\"]+)\"").matcher(script);
        assertTrue(verifier.find());
        assertEquals(start.getQueryParameter("challenge"), AppAuthRules.challenge(verifier.group(1)));
    }

    @Test
    public void fremderStateLoestNichtsEin() {
        ActivityController<MainActivity> controller = ShellTest.starten(new Intent(Intent.ACTION_MAIN));
        WebView webView = controller.get().getBridge().getWebView();
        senden(webView, "{\"id\":\"1\",\"action\":\"suite\"}");
        webView.evaluateJavascript("vorher", null);
        zurueck(controller, "anders");
        assertEquals("vorher", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals("Anmeldung konnte nicht übernommen werden. Bitte erneut anmelden.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void schlechteNachrichtenBekommenDenFehler() {
        WebView webView = ShellTest.starten(new Intent(Intent.ACTION_MAIN)).get().getBridge().getWebView();
        assertEquals("{\"id\":\"3\",\"error\":\"Anmeldung nicht verfügbar\"}", senden(webView, "{\"id\":\"3\",\"action\":\"weg\"}"));
        assertTrue(WebViewCompatAnbieter.senden(webView, "euNativeAuth", SUITE, "{\"id\":\"abc\",\"action\":\"begin\"}").isEmpty());
        assertTrue(WebViewCompatAnbieter.senden(webView, "euNativeAuth", "https://fremd.example", "{\"id\":\"4\",\"action\":\"begin\"}").isEmpty());
    }

    private static WebResourceRequest anfrage(String url, boolean hauptrahmen) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return hauptrahmen; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void einfacherStartlinkUndRahmen() {
        MainActivity activity = ShellTest.starten(new Intent(Intent.ACTION_MAIN)).get();
        WebView webView = activity.getBridge().getWebView();
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, anfrage(SUITE + "/anmelden?produkt=intelligence&weiter=%2Fapp%2Fintelligence%2Fx", true)));
        assertEquals("/app/intelligence/x", geoeffnet(activity).getQueryParameter("weiter"));

        assertTrue(client.shouldOverrideUrlLoading(webView, anfrage("intent://auth#Intent;end", false)));
        assertTrue(client.shouldOverrideUrlLoading(webView, anfrage("de.lanrito.huelle://auth?code=1", false)));
        assertFalse(client.shouldOverrideUrlLoading(webView, anfrage("https://video.example/einbettung", false)));
    }

    @Test
    public void regelnDerAnmeldung() {
        assertTrue(AppAuthRules.origin("https://suite.example:443/x", SUITE));
        assertFalse(AppAuthRules.origin("http://suite.example/x", SUITE));
        assertFalse(AppAuthRules.origin("https://suite.example:8443/x", SUITE));
        assertFalse(AppAuthRules.origin("https://suite.example.fremd.example/", SUITE));
        assertFalse(AppAuthRules.origin(null, SUITE));
        assertFalse(AppAuthRules.origin("https://suite example/", SUITE));

        assertTrue(AppAuthRules.plainStart(SUITE + "/anmelden?produkt=intelligence", SUITE, "intelligence"));
        assertFalse(AppAuthRules.plainStart(SUITE + "/anmelden?produkt=kalender", SUITE, "intelligence"));
        assertFalse(AppAuthRules.plainStart(SUITE + "/anmelden/app?produkt=intelligence", SUITE, "intelligence"));
        assertFalse(AppAuthRules.plainStart("https://fremd.example/anmelden?produkt=intelligence", SUITE, "intelligence"));

        Map<String, String> rueckkehr = AppAuthRules.parseReturn("de.lanrito.huelle://auth?code=a%2Bb&state=s", "de.lanrito.huelle");
        assertEquals("a+b", rueckkehr.get("code"));
        assertEquals("s", rueckkehr.get("state"));
        assertNull(AppAuthRules.parseReturn("andere://auth?code=a&state=s", "de.lanrito.huelle"));
        assertNull(AppAuthRules.parseReturn("de.lanrito.huelle://login?code=a&state=s", "de.lanrito.huelle"));
        assertNull(AppAuthRules.parseReturn("de.lanrito.huelle://auth?state=s", "de.lanrito.huelle"));
        assertNull(AppAuthRules.parseReturn("de.lanrito.huelle://auth?code=a&state=s&error=abgelehnt", "de.lanrito.huelle"));
    }

    @Test
    public void speicherGibtDieTransaktionEinmalHeraus() throws Exception {
        AppAuthStore store = new AppAuthStore(RuntimeEnvironment.getApplication());
        JSONObject transaktion = new JSONObject().put("verifier", "v").put("state", "s").put("origin", SUITE)
            .put("at", System.currentTimeMillis());
        store.save(transaktion);
        assertNull(store.take("s", "https://fremd.example"));
        assertNull(store.take("s", SUITE));
        store.save(transaktion);
        assertEquals("v", store.take("s", SUITE).getString("verifier"));
        assertNull(store.take("s", SUITE));
        store.save(transaktion.put("at", System.currentTimeMillis() - 11 * 60 * 1000L));
        assertNull(store.take("s", SUITE));
    }
}
