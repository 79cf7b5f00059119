/*
 * Static rules for files that pages export through NativeFilesPlugin.
 */
package de.lanrito.huelle;

public final class ExportRules {
    private ExportRules() {
    }

    /**
     * True only for a plain file name of 1 to 120 characters that stands as one file in the
     * export folder: no path separators, not "." or "..", no control characters.
     */
    static boolean validName(String name) {
        if (name == null || name.isEmpty() || name.length() > 120) return false;
        if (name.equals(".") || name.equals("..")) return false;
        for (int i = 0; i < name.length(); i++) {
            char zeichen = name.charAt(i);
            if (zeichen == '/' || zeichen == '\\' || Character.isISOControl(zeichen)) return false;
        }
        return true;
    }
}
