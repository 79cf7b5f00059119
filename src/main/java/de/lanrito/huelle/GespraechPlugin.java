/*
 * Registered by MainActivity under the name Gespraech for the "meet" product only; the app calls
 * none of its methods yet.
 */
package de.lanrito.huelle;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Gespraech")
public class GespraechPlugin extends Plugin {
}
