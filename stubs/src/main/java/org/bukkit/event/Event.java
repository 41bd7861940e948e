// Stand-in for the Bukkit API: only the event type and priority the plug-in registers with.
package org.bukkit.event;

public abstract class Event {

    public enum Type {
        PLAYER_PRELOGIN
    }

    public enum Priority {
        Normal
    }
}
