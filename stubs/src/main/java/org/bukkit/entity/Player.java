// Stand-in for Paper's API: an online player, whose messages the server prints in plain text.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.view.AnvilView;

public class Player implements HumanEntity, CommandSender {
    private final Server server;
    private final String name;
    private final Locale locale;
    private final GameMode gameMode;
    private final Set<String> permissions;
    private final InventoryView ownView = new InventoryView(this, 5);
    private InventoryView openView;
    private int level;
    private boolean online = true;

    public Player(Server server, String name, int level, String locale, GameMode gameMode, Collection<String> permissions) {
        this.server = server;
        this.name = name;
        this.level = level;
        this.locale = Locale.forLanguageTag(locale.replace('_', '-'));
        this.gameMode = gameMode;
        this.permissions = new HashSet<>(permissions);
    }

    public Server getServer() {
        return server;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        // The UUID is hashed from the bare name alone, whereas Paper takes it from the player's
        // profile.
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only permissions set explicitly count here; Bukkit's hasPermission also falls back to
        // the permission's default, such as op status.
        return permissions.contains(permission);
    }

    public void setPermission(String permission, boolean value) {
        if (value) {
            permissions.add(permission);
        } else {
            permissions.remove(permission);
        }
    }

    public boolean isOnline() {
        return online;
    }

    public Locale locale() {
        return locale;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public int getLevel() {
        return level;
    }

    public void giveExpLevels(int levels) {
        level = Math.max(0, level + levels);
    }

    @Override
    public void sendMessage(String message) {
        server.print(name + ": " + message);
    }

    public void sendActionBar(Component message) {
        server.print(name + " (action bar): " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public InventoryView getOpenInventory() {
        return openView != null ? openView : ownView;
    }

    public AnvilView openAnvil() {
        AnvilView view = new AnvilView(this);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        openView = view;
        return view;
    }

    public void closeInventory() {
        if (openView != null) {
            server.getPluginManager().callEvent(new InventoryCloseEvent(openView));
            openView = null;
        }
    }

    /**
     * Does nothing here, whereas Bukkit's version resends the inventory contents to the client.
     */
    public void updateInventory() {
    }

    public boolean drag() {
        InventoryDragEvent event = new InventoryDragEvent(getOpenInventory());
        server.getPluginManager().callEvent(event);
        server.print(name + " drags: " + (event.isCancelled() ? "cancelled" : "done"));
        return !event.isCancelled();
    }

    public void quit() {
        server.getPluginManager().callEvent(new PlayerQuitEvent(this));
        online = false;
    }
}
