// Stand-in for the Bukkit API: a listener that ignores every event it does not override.
package org.bukkit.event.player;

public class PlayerListener {

    public void onPlayerPreLogin(PlayerPreLoginEvent event) {
    }
}
