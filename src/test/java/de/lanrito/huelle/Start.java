package de.lanrito.huelle;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.PluginHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way its host does: Robolectric builds and starts MainActivity, with the VIEW
 * link given as -Dlink=... as its intent, then prints the URL the WebView loads and the plugins
 * the bridge holds. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void starten() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String link = System.getProperty("link", "");
        if (!link.isEmpty()) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("WebView laedt: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        for (String name : new String[] {"NativeAuth", "NativeFiles", "NativeChrome", "Huelle", "ApkUpdate", "Gespraech", "SplashScreen"}) {
            PluginHandle plugin = activity.getBridge().getPlugin(name);
            if (plugin != null) System.out.println("Plugin: " + name + " (" + plugin.getInstance().getClass().getName() + ")");
        }
    }
}
