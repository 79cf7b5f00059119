/*
 * The shell's own plugin. config gives the settings that routing needs: the suite origin, the
 * product and its start path, and the app's custom URL scheme.
 */
package de.lanrito.huelle;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Huelle")
public class HuellePlugin extends Plugin {
    static JSObject config(Context context) {
        return new JSObject()
            .put("origin", "https://suite.example")
            .put("product", "intelligence")
            .put("path", "/app/intelligence/")
            .put("scheme", context.getString(R.string.custom_url_scheme));
    }
}
