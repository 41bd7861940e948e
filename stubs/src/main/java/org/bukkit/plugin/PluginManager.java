// Stand-in for the Bukkit API: keeps the enabled plug-ins and their login listeners.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerListener;
import org.bukkit.event.player.PlayerPreLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
    private final Map<PlayerListener, JavaPlugin> listeners = new LinkedHashMap<PlayerListener, JavaPlugin>();

    public void enablePlugin(JavaPlugin plugin) {
        plugins.add(plugin);
        plugin.onEnable();
    }

    /**
     * Type and priority are ignored: each listener gets every pre-login, in registration order;
     * Bukkit routes by type and orders by priority.
     */
    public void registerEvent(Event.Type type, PlayerListener listener, Event.Priority priority, JavaPlugin plugin) {
        if (plugins.contains(plugin)) {
            listeners.put(listener, plugin);
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (plugins.remove(plugin)) {
            listeners.values().removeIf(plugin::equals);
            plugin.onDisable();
        }
    }

    public List<JavaPlugin> getPlugins() {
        return new ArrayList<JavaPlugin>(plugins);
    }

    public void callPreLogin(PlayerPreLoginEvent event) {
        for (PlayerListener listener : listeners.keySet()) {
            listener.onPlayerPreLogin(event);
        }
    }
}
