/*
 * Picks a translation key for a requested locale, with hyphens read as underscores. It tries, in
 * order, an exact case-insensitive match, a bare language key, and the first key that starts with
 * that language, and otherwise returns the fallback.
 */
package at.solmerel.levelcap;

import java.util.Collection;
import java.util.Locale;

final class LanguageSelector {
    private LanguageSelector() {
    }

    static String select(String requested, Collection<String> available, String fallback) {
        String normalized = requested == null ? "" : requested.trim().replace('-', '_');
        for (String candidate : available) {
            if (candidate.equalsIgnoreCase(normalized)) {
                return candidate;
            }
        }
        String language = normalized.split("_", 2)[0].toLowerCase(Locale.ROOT);
        for (String candidate : available) {
            if (candidate.equalsIgnoreCase(language)) {
                return candidate;
            }
        }
        // Takes the first prefix match in the collection's iteration order; for example, 'de-AT'
        // against en_US and de_DE yields de_DE.
        for (String candidate : available) {
            if (candidate.toLowerCase(Locale.ROOT).startsWith(language + "_")) {
                return candidate;
            }
        }
        return fallback;
    }
}
