// Stand-in for a Bukkit server, not a game: it loads the plug-ins in plugins/, then reads console
// lines: "login NAME" (a player tries to join), "as NAME LINE" (a command of player NAME, who is op
// when named in ops.txt), "stop", or a console command such as "wl help".
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerPreLoginEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, JavaPlugin> commands = new HashMap<String, JavaPlugin>();

    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            System.out.println(message);
        }

        public boolean isOp() {
            return true;
        }

        public boolean hasPermission(String node) {
            return true;
        }
    };

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public void broadcastMessage(String message) {
        System.out.println("[Broadcast] " + message);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");
        new File("world/players").mkdirs();
        Server server = new Server();
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(jar);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            try {
                server.handle(line.trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (JavaPlugin plugin : server.pluginManager.getPlugins()) {
            server.pluginManager.disablePlugin(plugin);
        }
        System.exit(0);
    }

    @SuppressWarnings("unchecked")
    private void load(File jar) throws Exception {
        Map<String, Object> description;
        try (JarFile file = new JarFile(jar)) {
            description = new Yaml().load(file.getInputStream(file.getEntry("plugin.yml")));
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.setServer(this);
        Map<String, Object> declared = (Map<String, Object>) description.get("commands");
        if (declared != null) {
            for (String label : declared.keySet()) {
                commands.put(label.toLowerCase(), plugin);
            }
        }
        pluginManager.enablePlugin(plugin);
    }

    private void handle(String line) throws IOException {
        String[] words = line.split("\\s+", 3);
        if (words[0].equals("login") && words.length > 1) {
            PlayerPreLoginEvent event = new PlayerPreLoginEvent(words[1]);
            pluginManager.callPreLogin(event);
            if (event.getResult() == PlayerPreLoginEvent.Result.ALLOWED) {
                // The server saves a player who joins, as the world's player files show.
                new File("world/players/" + words[1] + ".dat").createNewFile();
                System.out.println(words[1] + " joined the game");
            } else {
                System.out.println(words[1] + " was kicked: " + event.getKickMessage());
            }
        } else if (words[0].equals("as") && words.length > 2) {
            File ops = new File("ops.txt");
            boolean op = ops.exists() && Files.readAllLines(ops.toPath()).stream().anyMatch(s -> s.trim().equalsIgnoreCase(words[1]));
            command(new OnlinePlayer(words[1], op), words[2]);
        } else if (!line.isEmpty()) {
            command(console, line);
        }
    }

    private void command(CommandSender sender, String line) {
        String[] words = line.split("\\s+");
        JavaPlugin plugin = commands.get(words[0].toLowerCase());
        if (plugin == null || !pluginManager.getPlugins().contains(plugin)) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        // The boolean from onCommand is ignored here; Bukkit sends the command's usage text to the
        // sender when it is false.
        plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private static class OnlinePlayer implements Player {

        private final String name;
        private final boolean op;

        OnlinePlayer(String name, boolean op) {
            this.name = name;
            this.op = op;
        }

        public String getName() {
            return name;
        }

        public void sendMessage(String message) {
            System.out.println("[to " + name + "] " + message);
        }

        public boolean isOp() {
            return op;
        }

        // The server's default for a plug-in's permission nodes: ops have them, others don't.
        public boolean hasPermission(String node) {
            return op;
        }
    }
}
