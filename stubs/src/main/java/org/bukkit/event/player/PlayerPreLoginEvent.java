// Stand-in for the Bukkit API: a player trying to join, and the answer the listeners give.
package org.bukkit.event.player;

import org.bukkit.event.Event;

public class PlayerPreLoginEvent extends Event {

    public enum Result {
        ALLOWED, KICK_WHITELIST
    }

    private final String name;
    private Result result = Result.ALLOWED;
    private String message = "";

    public PlayerPreLoginEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Result getResult() {
        return result;
    }

    public String getKickMessage() {
        return message;
    }

    public void allow() {
        result = Result.ALLOWED;
        message = "";
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.message = message;
    }
}
