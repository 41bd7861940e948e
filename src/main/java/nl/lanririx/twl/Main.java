/*
 * Runs a server whitelist plugin. On enable it reads settings.yml, copying a default out of the
 * jar when the file is absent, and picks one store: SQLite, MySQL or whitelist.yml. It then loads
 * every stored name, lowercased, into the in-memory whitelisted list that the login listener
 * checks. The /wl command adds, removes or bulk-imports names, writing to the chosen store and
 * keeping whitelisted in step, and it switches the enabled flag read at each pre-login. Loading,
 * adding and removing each try SQLite, then MySQL, and fall through to whitelist.yml when neither
 * flag is set or the database step throws.
 */
package nl.lanririx.twl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import nl.lanririx.mysql.mysqlCore;
import nl.lanririx.sqllitelib.sqlCore;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.config.Configuration;

public class Main extends JavaPlugin {

    /**
     * Relative to the server's working directory; the trailing slash lets file names be appended
     * directly.
     */
    static String maindir = "plugins/TheWhiteLister/";
    public File settings = new File(maindir + "settings.yml");
    public File whitelist = new File(maindir + "whitelist.yml");
    public Logger log = Logger.getLogger("Minecraft");
    private final WPlayerListener playerListener = new WPlayerListener(this);
    private final perm perm = new perm(this);
    /**
     * Names gathered by whiteList from player files and whitelist.txt before they are merged into
     * whitelist.yml; emptied after each merge.
     */
    ArrayList<String> list = new ArrayList<String>();
    /**
     * Lowercased names that logins are checked against; filled by loadWhiteListed and kept in step
     * by addPlayer and removePlayer.
     */
    ArrayList<String> whitelisted = new ArrayList<String>();
    public sqlCore sql;
    public mysqlCore mysql;
    public String logPrefix = "[WhiteLister] ";
    public boolean usePerm;
    public boolean useSQL;
    public boolean useMySQL;
    public String dbUser;
    public String dbPass;
    public String dbDB;
    public String dbHost;
    /**
     * Kick text for refused logins, from kickMessage in settings.yml.
     */
    public String message;
    public boolean enableOnStartup;
    /**
     * World folder whose players directory whiteList scans; /wl add replaces it for the rest of
     * the session without saving it.
     */
    public String mainworld;
    /**
     * Read by the listener at each pre-login; while false every login is let through.
     */
    public boolean enabled;

    @Override
    public void onDisable() {
        if (useSQL) {
            // Each store is closed only when its flag is still set; initMySQL clears useMySQL
            // after a failed connect.
            sql.close();
        }
        if (useMySQL) {
            mysql.close();
        }
        log.info("WhiteLister Disabled!");
    }

    @Override
    public void onEnable() {
        // mkdir makes only the last folder, so the plugins folder must already exist; makeSettings
        // writes into this one.
        new File(maindir).mkdir();
        // Order matters: the settings file must exist before it is loaded, and makeFiles reads
        // useSQL and useMySQL, which loadSettings sets.
        makeSettings();
        loadSettings();
        makeFiles();
        // enabledOnStartup only sets the starting state; /wl on and off change it for the session
        // without writing it back.
        if (enableOnStartup) {
            enabled = true;
            log.info("Whitelist activated.");
        } else {
            log.info("Whitelist disabled.");
            enabled = false;
        }

        // initMySQL may clear useMySQL when it cannot connect, so the later steps then fall back
        // to whitelist.yml.
        if (useSQL) {
            initSQL();
        }
        if (useMySQL) {
            initMySQL();
        }
        if (useSQL && useMySQL) {
            log.info("SQLite and MySQL can't both be true! Plugin disabling!");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Loaded before the listener is registered, so the first pre-login already sees the stored
        // names.
        loadWhiteListed();

        PluginManager pm = getServer().getPluginManager();
        pm.registerEvent(Event.Type.PLAYER_PRELOGIN, playerListener, Event.Priority.Normal, this);
        log.info("[WhiteLister] Enabled!");
    }

    /**
     * Fills whitelisted from the active store. Any exception in a database branch, including a
     * null result set, is printed, and loading falls through to the next store and finally to
     * whitelist.yml. Names are lowercased so that isWhitelisted can compare exactly.
     */
    private void loadWhiteListed() {
        String query = "SELECT * FROM Whitelist";
        if (useSQL) {
            ResultSet set = sql.sqlQuery(query);
            try {
                while (set.next()) {
                    String player = set.getString("player").toLowerCase();
                    whitelisted.add(player);
                }
                // Returning here skips whitelist.yml once a database has been read in full.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (useMySQL) {
            ResultSet set = mysql.sqlQuery(query);
            try {
                while (set.next()) {
                    String player = set.getString("player").toLowerCase();
                    whitelisted.add(player);
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Configuration c = new Configuration(whitelist);
        c.load();
        // The names sit under the key whitelisted as a list of strings; whiteList, addPlayer and
        // removePlayer read and write the same key.
        List<String> l = c.getStringList("whitelisted", null);
        for (String s : l) {
            whitelisted.add(s.toLowerCase());
        }
    }

    /**
     * Opens the SQLite store under maindir and creates the Whitelist table when checkTable reports
     * it missing.
     */
    public void initSQL() {
        log.info(logPrefix + "SQLite warming up...");
        sql = new sqlCore(log, logPrefix, "Skillz", maindir);
        sql.initialize();
        if (!sql.checkTable("Whitelist")) {
            String query = "CREATE TABLE Whitelist ('id' INT PRIMARY KEY, 'player' TEXT NOT NULL) ;";
            sql.createTable(query);
            log.info(logPrefix + "SQL Database created!");
        }
    }

    /**
     * Connects with the MySQL settings read by loadSettings, so it must run after them.
     */
    public void initMySQL() {
        mysql = new mysqlCore(log, logPrefix, dbHost, dbDB, dbUser, dbPass);
        mysql.initialize();
        try {
            if (mysql.checkConnection()) {

                log.info(logPrefix + "MySQL connection successful");
                if(!mysql.checkTable("Whitelist")) {
                    log.info(logPrefix + "Creating table Whitelist..");
                    // AUTO_INCREMENT fills id, which is why the inserts elsewhere name only the
                    // player column.
                    String query = "CREATE TABLE Whitelist (" +
                                    "id INT PRIMARY KEY AUTO_INCREMENT, " +
                                    "player TEXT NOT NULL ) ;";
                    mysql.createTable(query);
                }

            } else {
                log.severe(logPrefix + "MySQL connection failed");
                // Clearing the flag makes loading and the commands use whitelist.yml instead, as
                // the caught exceptions below do.
                useMySQL = false;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            useMySQL = false;
        } catch (InstantiationException e) {
            e.printStackTrace();
            useMySQL = false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            useMySQL = false;
        }
    }

    /**
     * Acts only when settings.yml is missing. The empty file is created first, so if the copy from
     * the jar fails it stays empty and loadSettings falls back to the defaults given in its calls.
     */
    public void makeSettings() {
        if (!settings.exists()) {
            try {
                settings.createNewFile();
                log.info(logPrefix + "Trying to create default config...");
                try {
                    // Copy the bundled settings.yml out of the plugin jar
                    File home = new File(this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
                    JarFile jar = new JarFile(home);
                    ZipEntry entry = jar.getEntry("settings.yml");
                    // The copy lands at maindir/settings.yml, over the empty file just created.
                    File efile = new File(maindir, entry.getName());
                    InputStream in = new BufferedInputStream(jar.getInputStream(entry));
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(efile));
                    byte[] buffer = new byte[2048];
                    for (;;) {
                        int nBytes = in.read(buffer);
                        // read returns -1 at the end of the stream, and with a 2048-byte buffer it
                        // does not return 0, so the loop stops at the end.
                        if (nBytes <= 0) {
                            break;
                        }
                        out.write(buffer, 0, nBytes);
                    }
                    // Flushed before closing so the buffered bytes reach the file.
                    out.flush();
                    out.close();
                    in.close();
                    jar.close();
                    log.info(logPrefix + "Default config created succesfully!");
                } catch (Exception e) {
                    e.printStackTrace();
                    log.warning(logPrefix + "Error creating settings file! Using default settings!");
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies settings.yml into fields. A missing key takes the second argument as its value, e.g.
     * no useMySQL key gives false; the MySQL keys and kickMessage have no default given here.
     */
    public void loadSettings() {
        Configuration c = new Configuration(settings);
        c.load();
        this.usePerm = c.getBoolean("usePermissions", true);
        this.useSQL = c.getBoolean("useSQLite",false);
        this.useMySQL = c.getBoolean("useMySQL",false);
        this.dbUser = c.getString("MySQL.username");
        this.dbPass = c.getString("MySQL.password");
        this.dbHost = c.getString("MySQL.host");
        this.dbDB = c.getString("MySQL.database");
        this.message = c.getString("kickMessage");
        this.enableOnStartup = c.getBoolean("enabledOnStartup",true);
        this.mainworld = c.getString("world","world");
    }

    /**
     * Used only for the whitelist.yml store, and only on first run: the file is created and names
     * are imported once, when whitelist.yml is absent.
     */
    public void makeFiles() {
        if (!useSQL && !useMySQL) {
            if (!new File(maindir + "whitelist.yml").exists()) {
                try {
                    new File(maindir + "whitelist.yml").createNewFile();
                    whiteList();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Imports names from every file in the world's players folder and from a whitelist.txt file.
     * With a database active, each player name is looked up and passed to processSQL or
     * processMySQL. Otherwise the names gather in list and, with any whitelist.txt names, are
     * merged into whitelist.yml at the end.
     */
    public void whiteList() {
        File dir = new File(mainworld + "/players/");
        // A world without a players folder has no names to give.
        for (File f : dir.isDirectory() ? dir.listFiles() : new File[0]) {
            String file = f.getName();
            // The player name is the file name up to its last dot, lowercased as names added by
            // command: "Steve.dat" gives "steve".
            String pname = file.substring(0, file.lastIndexOf(".")).toLowerCase();
            // Without a database, the names collect in list for the merge below.
            if (!useMySQL && !useSQL) {
                list.add(pname);
            }
            if (useSQL) {
                // escape doubles quotes, so a name cannot end the literal early.
                String query = "SELECT * FROM Whitelist WHERE player='" + escape(pname) + "';";
                ResultSet res = sql.sqlQuery(query);
                processSQL(pname, res);
            }
            if (useMySQL) {
                String query = "SELECT * FROM Whitelist WHERE player='" + escape(pname) + "';";
                ResultSet res = mysql.sqlQuery(query);
                processMySQL(pname, res);
            }
        }
        // Each line of the text file goes through processit into list.
        if(new File(maindir + "whitelist.txt").exists()) {
            try {
                BufferedReader in = new BufferedReader(new FileReader(maindir + "whitelist.txt"));
                String str;
                while((str = in.readLine()) != null) {
                    processit(str);
                }
                in.close();
                // Renaming it to whitelist.txt.old keeps a later run from importing it again.
                new File(maindir + "whitelist.txt").renameTo(new File(maindir + "whitelist.txt.old"));
                log.info(logPrefix + "Old whitelist file backed up, new one created!");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Configuration c = new Configuration(new File(maindir + "whitelist.yml"));
        c.load();
        // The names gathered are added to those already stored, each once, then forgotten, so
        // that a name removed since is not added back by the next import.
        List<String> stored = c.getStringList("whitelisted", null);
        for (String name : list) {
            if (!stored.contains(name)) {
                stored.add(name);
            }
        }
        list.clear();
        c.setProperty("whitelisted", stored);
        c.save();
    }

    /**
     * Called once for each player name during an import, with the result of looking that name up;
     * it inserts the name only when that result is null.
     */
    private void processSQL(String name, ResultSet res) {
        if(res != null)return;
        String query = "INSERT INTO Whitelist (player) VALUES ('" + escape(name) + "');";
        sql.insertQuery(query);
    }

    /**
     * Same rule as processSQL, against MySQL.
     */
    private void processMySQL(String name, ResultSet res) {
        if(res != null)return;
        String query = "INSERT INTO Whitelist (player) VALUES ('" + escape(name) + "');";
        mysql.insertQuery(query);
    }

    /**
     * Turns one whitelist.txt line into a name: lines starting with # are skipped, and "Steve=x"
     * gives "steve".
     */
    private void processit(String str) {
        if(str.startsWith("#"))return;
        // Only the part before '=' is the player name
        String[] split = str.split("=");
        String name = split[0].toLowerCase();
        list.add(name);
    }

    // Escapes a value for use inside a quoted SQL string literal
    private String escape(String value) {
        // Example: O'Brien becomes O''Brien, and each backslash is doubled.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Handles only /wl and returns false for any other label. The first argument picks the action
     * (remove, help, on, off or add); anything else is read as a list of names to whitelist.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {


        if (label.equalsIgnoreCase("wl")) {
            if (args.length == 0) {
                sender.sendMessage("Use /wl help so see commands!");
                return true;
            }
            if(args[0].equalsIgnoreCase("remove")) {
                if(perm.has(sender, "wl.remove")) {
                    // args still holds remove as its first item, and removePlayer skips that word,
                    // so /wl remove Steve Alex removes steve and alex.
                    for(String s : args) {
                        removePlayer(sender, s.toLowerCase());
                    }
                } else {
                   sender.sendMessage("You do not have enough permissions!");
                }
                return true;
            }
            if (args[0].equalsIgnoreCase("help")) {
                sender.sendMessage("[WhiteLister]");
                sender.sendMessage("/wl <player> -- Whitelist a player");
                sender.sendMessage("/wl remove <player> -- Remove player from WL");
                sender.sendMessage("/wl on|off -- Enabled|Disables the whitelist");
                sender.sendMessage("/wl help -- Shows this");
                return true;
            }

            if (args[0].equalsIgnoreCase("on")) {
                // Only players are checked for wl.enable here; other senders, such as the console,
                // can always switch the whitelist on.
                if (sender instanceof Player) {
                    if (!perm.has(sender, "wl.enable")) {
                        sender.sendMessage("[WL] Not enough permissions!");
                        return true;
                    }
                }
                if (enabled) {
                    sender.sendMessage("[WL] Already enabled!");
                } else {
                    enabled = true;
                    sender.sendMessage("[WL] Enabled!");
                }
                return true;
            }

            if (args[0].equalsIgnoreCase("off")) {
                // Unlike on, this check applies to every kind of sender.
                if (!perm.has(sender, "wl.disable")) {
                    sender.sendMessage("[WL] Not enough permissions!");
                    return true;
                }
                if (enabled) {
                    enabled = false;
                    sender.sendMessage("[WL] Disabled!");
                } else {
                    sender.sendMessage("[WL] Already disabled!");
                }
                return true;
            }
            if (args[0].equalsIgnoreCase("add")) {
                if (perm.has(sender, "wl.add")) {
                    if (args.length == 1) {
                        sender.sendMessage("You must specify a world to whitelist!");
                        return true;
                    }
                    // The world folder is taken relative to the working directory, like mainworld.
                    if (new File(args[1] + "/players").exists()) {
                        this.mainworld = args[1];
                        getServer().broadcastMessage("A plugin might cause some lag now!");
                        // whiteList writes to the stores; clearing and reloading whitelisted
                        // afterwards rebuilds it from them, so logins see the imported names.
                        whiteList();
                        whitelisted.clear();
                        loadWhiteListed();
                        getServer().broadcastMessage("Plugin has finished it's things!");
                        sender.sendMessage("Done!");


                    } else {
                        sender.sendMessage("World " + args[1] + " seems to not exist!");
                    }
                } else {
                   sender.sendMessage("You do not have enough permissions!");
                }
                return true;
            }
            if (!perm.has(sender, "wl.whitelist")) {
                sender.sendMessage("You do not have enough permissions to do that!");
                return true;
            }
            // Every argument is a name here, so /wl Steve Alex whitelists steve and alex.
            for (String s : args) {
                String name = s.toLowerCase();
                addPlayer(sender, name);
            }
            return true;
        }

        return false;
    }

    /**
     * Adds one lowercased name to the active store and to whitelisted. Each database branch looks
     * the name up and inserts it only when the lookup result is null; if the branch throws, the
     * next store is tried. The last is whitelist.yml, where the name is added unless it is already
     * listed.
     */
    private void addPlayer(CommandSender sender, String name) {

        if(useSQL) {
            String query = "SELECT * FROM Whitelist WHERE player = '" + escape(name) + "';";
            ResultSet set = sql.sqlQuery(query);
            try {
                if(set == null) {
                    query = "INSERT INTO Whitelist (player) VALUES ('" + escape(name) + "');";
                    sql.updateQuery(query);
                    sender.sendMessage("Player " + name + " Whitelisted!");
                    whitelisted.add(name);
                } else {
                    sender.sendMessage("Player " + name + " already whitelisted!");
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(useMySQL) {
            String query = "SELECT * FROM Whitelist WHERE player = '" + escape(name) + "';";
            ResultSet set = mysql.sqlQuery(query);
            try {
                if(set == null) {
                    query = "INSERT INTO Whitelist (player) VALUES ('" + escape(name) + "');";
                    mysql.updateQuery(query);
                    sender.sendMessage("Player " + name + " Whitelisted!");
                    whitelisted.add(name);
                } else {
                    sender.sendMessage("Player " + name + " already whitelisted!");
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The file is read fresh on each call, and contains is an exact match, so the name must
        // already be lowercased.
        Configuration c = new Configuration(new File(maindir + "whitelist.yml"));
        c.load();
        List<String> list = c.getStringList("whitelisted", null);
        if (list.contains(name)) {
            sender.sendMessage("[WL] Player " + name + " already whitelisted!");
        } else {
            list.add(name);
            c.setProperty("whitelisted", list);
            c.save();
            sender.sendMessage("[WL] Player " + name + " whitelisted!");
            whitelisted.add(name);
        }
    }

    /**
     * Tries the same stores in the same order as addPlayer. Callers pass the name lowercased.
     */
    public void removePlayer(CommandSender sender, String name) {

        // Skips the subcommand word itself, which onCommand passes along with the names.
        if(name.equalsIgnoreCase("remove"))return;
        if(useSQL) {
            String query = "SELECT * FROM Whitelist WHERE player = '" + escape(name) + "';";
            ResultSet set = sql.sqlQuery(query);
            try {
                if(set == null) {
                    sender.sendMessage("Player " + name + " not whitelisted!");
                } else {
                    query = "DELETE FROM Whitelist WHERE player='" + escape(name) + "';";
                    sql.deleteQuery(query);
                    sender.sendMessage("Player " + name + " removed from whitelist!");
                    whitelisted.remove(name);
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(useMySQL) {
            String query = "SELECT * FROM Whitelist WHERE player = '" + escape(name) + "';";
            ResultSet set = mysql.sqlQuery(query);
            try {
                if(set == null) {
                    sender.sendMessage("Player " + name + " not whitelisted!");
                } else {
                    query = "DELETE FROM Whitelist WHERE player='" + escape(name) + "';";
                    mysql.deleteQuery(query);
                    sender.sendMessage("Player " + name + " removed from whitelist!");
                    whitelisted.remove(name);
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reads the file as it is now on disk; a name that is not listed leaves the file
        // untouched.
        Configuration c = new Configuration(new File(maindir + "whitelist.yml"));
        c.load();
        List<String> list = c.getStringList("whitelisted", null);
        if (list.contains(name)) {
            list.remove(name);
            c.setProperty("whitelisted", list);
            c.save();
            sender.sendMessage("[WL] Player " + name + " removed from whitelist!");
            // Keeps logins in step without a reload.
            whitelisted.remove(name);
        } else {
            sender.sendMessage("[WL] Player " + name + " not on the whitelist!");
        }
    }

    /**
     * Exact, case-sensitive match against whitelisted, so callers must lowercase the name first,
     * as the listener does.
     */
    public boolean isWhitelisted(String player) {
        if (whitelisted.contains(player)) {
            return true;
        }
        return false;
    }

    public boolean enabled() {
        return enabled;
    }
}
