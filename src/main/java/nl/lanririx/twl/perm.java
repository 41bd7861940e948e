package nl.lanririx.twl;

import org.bukkit.command.CommandSender;

public class perm {

    private final Main plugin;

    public perm(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * With usePermissions on, the sender's permission for the node; with it off, op status.
     * usePerm is read at each call, as the settings load after this object is made.
     */
    public boolean has(CommandSender sender, String node) {
        if (plugin.usePerm) {
            return sender.hasPermission(node);
        }
        return sender.isOp();
    }
}
