/*
 * Loads every YAML file in the plugin's lang folder, keyed by file name without its extension, and
 * renders messages from them for each command sender. reload must succeed before any message is
 * rendered, because lookups read the en_US table directly and the table map starts empty. Each
 * sender's table comes from the configured language, or from the player's client locale when the
 * setting is auto, resolved through LanguageSelector. A missing key falls back to en_US and then
 * to a visible placeholder. Messages use ampersand colour codes and {name} placeholders.
 */
package at.solmerel.levelcap;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

final class LanguageManager {
    private static final String FALLBACK = "en_US";
    private static final LegacyComponentSerializer COLORS = LegacyComponentSerializer.legacyAmpersand();

    private final JavaPlugin plugin;
    private Map<String, YamlConfiguration> translations = Map.of();
    private String configuredLanguage = "auto";

    LanguageManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Passing false means files already in the data folder are not replaced, so edited
     * translations survive a restart.
     */
    void installDefaults() {
        for (String name : new String[]{ "en_US", "de_DE" }) {
            plugin.saveResource("lang/" + name + ".yml", false);
        }
    }

    void reload(String language) {
        File folder = new File(plugin.getDataFolder(), "lang");
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        Map<String, YamlConfiguration> loaded = new LinkedHashMap<>();
        if (files != null) {
            for (File file : files) {
                String filename = file.getName();
                // Strips the four-character suffix that the filter matched case-insensitively, so
                // de_DE.yml becomes the key de_DE.
                String locale = filename.substring(0, filename.length() - 4);
                loaded.put(locale, YamlConfiguration.loadConfiguration(file));
            }
        }
        // The check comes before any field changes, so a failed reload keeps the previous tables
        // and language.
        if (!loaded.containsKey(FALLBACK)) {
            throw new IllegalArgumentException("Missing required language file: lang/" + FALLBACK + ".yml");
        }
        String requested = Objects.requireNonNullElse(language, "auto").trim();
        if (requested.isEmpty()) {
            requested = "auto";
        }
        if (!requested.equalsIgnoreCase("auto")) {
            String resolved = LanguageSelector.select(requested, loaded.keySet(), FALLBACK);
            // Warns only when the selector fell back and English was not what was asked for. For
            // example, 'fr' with only en_US and de_DE loaded resolves to en_US and logs a warning,
            // while 'en' does not.
            if (resolved.equals(FALLBACK) && !requested.equalsIgnoreCase(FALLBACK) && !requested.equalsIgnoreCase("en")) {
                plugin.getLogger().warning("No matching language file for '" + requested + "'; falling back to " + FALLBACK);
            }
        }
        this.translations = Map.copyOf(loaded);
        // The raw request is kept rather than the resolved name, so forSender repeats the
        // selection for every message.
        this.configuredLanguage = requested;
        plugin.getLogger().info("Loaded " + translations.size() + " language file(s); language=" + configuredLanguage);
    }

    private YamlConfiguration forSender(CommandSender sender) {
        String requested = configuredLanguage;
        if (requested.equalsIgnoreCase("auto")) {
            // Under auto, a player's locale string goes to the selector, and any non-player
            // sender, such as the console, gets en_US.
            requested = sender instanceof Player player ? player.locale().toString() : FALLBACK;
        }
        String chosen = LanguageSelector.select(requested, translations.keySet(), FALLBACK);
        return translations.getOrDefault(chosen, translations.get(FALLBACK));
    }

    private String lookup(CommandSender sender, String key) {
        String path = "messages." + key;
        String value = forSender(sender).getString(path);
        if (value == null) {
            value = translations.get(FALLBACK).getString(path);
        }
        return value == null ? "<missing translation: " + key + ">" : value;
    }

    String render(CommandSender sender, String key, Object... replacements) {
        String message = lookup(sender, key);
        if (replacements.length % 2 != 0) {
            throw new IllegalArgumentException("Placeholders must be name/value pairs");
        }
        // Arguments alternate between name and value. render(p, "cost-levels", "levels", 12)
        // replaces every {levels} with 12. Names absent from the message are ignored, and
        // placeholders without a value stay as text.
        for (int i = 0; i < replacements.length; i += 2) {
            message = message.replace("{" + replacements[i] + "}", String.valueOf(replacements[i + 1]));
        }
        return message;
    }

    Component component(CommandSender sender, String key, Object... replacements) {
        return COLORS.deserialize(render(sender, key, replacements));
    }

    void send(CommandSender sender, String key, Object... replacements) {
        // The prefix comes from the sender's own table, then from en_US, then from the built-in
        // default. It is deserialized on its own and the message component is appended after it.
        String prefix = forSender(sender).getString("prefix");
        if (prefix == null) {
            prefix = translations.get(FALLBACK).getString("prefix", "[LevelCap] ");
        }
        sender.sendMessage(COLORS.deserialize(prefix).append(component(sender, key, replacements)));
    }
}
