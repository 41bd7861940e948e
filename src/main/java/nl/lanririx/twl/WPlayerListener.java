/*
 * Decides at pre-login who may join: everyone while the whitelist is off, otherwise only the
 * plugin's listed names; all others are kicked with its message.
 */
package nl.lanririx.twl;

import org.bukkit.event.player.PlayerListener;
import org.bukkit.event.player.PlayerPreLoginEvent;

public class WPlayerListener extends PlayerListener {

    public Main plugin;

    public WPlayerListener(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onPlayerPreLogin(PlayerPreLoginEvent event) {
        if(!plugin.enabled()) {
            event.allow();
            return;
        }
        // Lowercased to match the stored names.
        if(plugin.isWhitelisted(event.getName().toLowerCase())) {
            event.allow();
        } else {
            event.disallow(PlayerPreLoginEvent.Result.KICK_WHITELIST, plugin.message);
        }
    }
}
