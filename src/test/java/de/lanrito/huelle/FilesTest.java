package de.lanrito.huelle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import de.lanrito.huelle.stubs.WebViewCompatAnbieter;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private static final String FEHLER = "Datei konnte nicht exportiert werden. Bitte erneut versuchen.";
    private WebView webView;

    private JSONObject senden(JSONObject anfrage) throws Exception {
        return new JSONObject(WebViewCompatAnbieter.senden(webView, "euNativeFiles", "https://suite.example", anfrage.toString()).get(0));
    }

    private String beginnen(String name, int size) throws Exception {
        return senden(new JSONObject().put("id", "1").put("action", "begin").put("name", name).put("size", size)
            .put("type", "text/plain")).optString("value", null);
    }

    private JSONObject stueck(String token, String text) throws Exception {
        return senden(new JSONObject().put("id", "2").put("action", "chunk").put("token", token)
            .put("data", Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP)));
    }

    @Test
    public void exportGehtAnDieAuswahl() throws Exception {
        MainActivity activity = ShellTest.starten(new Intent(Intent.ACTION_MAIN)).get();
        webView = activity.getBridge().getWebView();
        assertEquals(FEHLER, senden(new JSONObject().put("id", "1").put("action", "begin").put("name", "a/b.txt").put("size", 5)).getString("error"));

        String token = beginnen("bericht.txt", 11);
        assertEquals(true, stueck(token, "Hallo ").get("value"));
        assertEquals(true, stueck(token, "Welt!").get("value"));
        assertEquals(true, senden(new JSONObject().put("id", "3").put("action", "finish").put("token", token)).get("value"));

        Intent auswahl = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, auswahl.getAction());
        Intent senden = auswahl.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, senden.getAction());
        assertEquals("text/plain", senden.getType());
        Uri uri = senden.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", uri.getScheme());
        assertEquals("de.lanrito.huelle.fileprovider", uri.getAuthority());
        File[] ordner = new File(activity.getCacheDir(), "exports").listFiles();
        assertEquals(1, ordner.length);
        assertArrayEquals("Hallo Welt!".getBytes("UTF-8"), Files.readAllBytes(new File(ordner[0], "bericht.txt").toPath()));
    }

    @Test
    public void zuVielUndFremderTokenBrechenAb() throws Exception {
        MainActivity activity = ShellTest.starten(new Intent(Intent.ACTION_MAIN)).get();
        webView = activity.getBridge().getWebView();
        String token = beginnen("klein.txt", 4);
        assertEquals(FEHLER, stueck(token, "zu lang").getString("error"));
        assertEquals(FEHLER, stueck(token, "gut").getString("error"));
        File[] ordner = new File(activity.getCacheDir(), "exports").listFiles();
        assertEquals(0, ordner[0].listFiles().length);

        token = beginnen("zweite.txt", 4);
        assertEquals(FEHLER, stueck("anderer", "gut").getString("error"));
        assertEquals(true, stueck(token, "gut").get("value"));
        assertEquals(FEHLER, senden(new JSONObject().put("id", "3").put("action", "finish").put("token", token)).getString("error"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
