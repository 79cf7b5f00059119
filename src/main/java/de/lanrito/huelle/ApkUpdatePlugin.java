/*
 * Registered by MainActivity under the name ApkUpdate; the app calls none of its methods yet.
 */
package de.lanrito.huelle;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ApkUpdate")
public class ApkUpdatePlugin extends Plugin {
}
