/*
 * Starts MainActivity under Robolectric and checks the state it leaves behind: six named plugins
 * registered on its bridge, the bridge's WebView having last loaded the suite URL with both
 * minimum font sizes at 1, and a "nachrichten" notification channel with the expected name and
 * description.
 */
package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startHoltPluginsUndLaedtDieSuite() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks still queued on the main looper, so work posted during setup has happened
        // before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        for (String name : new String[] {"NativeAuth", "NativeFiles", "NativeChrome", "Huelle", "ApkUpdate", "SplashScreen"}) {
            // The plugin name is the failure message, so a failing run names the missing plugin.
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }
        WebView webView = activity.getBridge().getWebView();
        assertEquals("https://suite.example/app/intelligence/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(1, webView.getSettings().getMinimumFontSize());
        assertEquals(1, webView.getSettings().getMinimumLogicalFontSize());
        NotificationChannel kanal = activity.getSystemService(NotificationManager.class).getNotificationChannel("nachrichten");
        assertEquals("Nachrichten", kanal.getName().toString());
        assertEquals("Benachrichtigungen über neue Nachrichten", kanal.getDescription());
    }
}
