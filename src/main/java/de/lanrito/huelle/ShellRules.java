/*
 * Static rules for links into the app and for the back button's history steps.
 */
package de.lanrito.huelle;

import com.getcapacitor.JSObject;

import java.net.URI;

public final class ShellRules {
    private ShellRules() {
    }

    /**
     * The URL to load for a VIEW link, or null when the link is not on the config's origin under
     * its product path.
     */
    static String route(JSObject config, String uri) {
        return mayReturnTo(uri, config.getString("origin"), config.getString("path")) ? uri : null;
    }

    /** True only for a URL on the origin whose normalized path lies under the given path. */
    static boolean mayReturnTo(String url, String origin, String path) {
        if (!AppAuthRules.origin(url, origin)) return false;
        String eigener = URI.create(url).normalize().getRawPath();
        return eigener != null && (eigener + "/").startsWith(path);
    }
}
