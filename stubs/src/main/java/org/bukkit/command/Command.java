// Stand-in for the Bukkit API: the plug-in is handed a command but reads nothing of it.
package org.bukkit.command;

public class Command {
}
