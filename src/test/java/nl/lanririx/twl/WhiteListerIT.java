/*
 * Integration tests that run the packaged plug-in jar on the stub server as a separate java
 * process. Each test writes settings, player or whitelist files, types console lines and then
 * checks both the printed text and the files left behind. setUp gives every test an empty server
 * folder holding only the jar, so the plug-in starts as on a first run unless a test writes
 * settings.yml first. run may be called again on the same folder to restart the server. The MySQL
 * tests need a local MySQL server with the wltest account and database.
 */
package nl.lanririx.twl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test loads the built jar in the stand-in server (stubs/), in a fresh server folder whose
 * path has a space, and drives it with console lines.
 */
class WhiteListerIT {

    /**
     * Settings block appended to settings.yml by the MySQL tests; the unreachable test swaps in
     * port 1 on localhost so the connect fails.
     */
    static final String MYSQL = "MySQL:\n  host: localhost\n  database: wltest\n  username: wltest\n  password: wltest\n";

    @TempDir
    Path temp;
    Path server;
    Path folder;

    @BeforeEach
    void setUp() throws Exception {
        server = temp.resolve("mc server");
        folder = server.resolve("plugins/TheWhiteLister");
        Files.createDirectories(folder);
        // The build must have produced the jar already, or the copy throws and the test errors
        // before the server starts.
        Files.copy(Path.of("target/TheWhiteLister.jar"), server.resolve("plugins/TheWhiteLister.jar"));
    }

    /** Starts the server, types the lines and "stop", and gives back all it printed. */
    String run(String... lines) throws Exception {
        // The classpath holds the stub classes plus every jar in stubs/target/lib, through the *
        // entry that the java launcher expands. The stub server finds the plug-in itself in
        // plugins/.
        String classpath = new File("stubs/target/classes").getAbsolutePath() + File.pathSeparator
                + new File("stubs/target/lib").getAbsolutePath() + File.separator + "*";
        // Uses the same JDK that runs the tests and starts in the server folder, so the stub's
        // relative paths resolve there. Merging stderr puts log lines and stack traces into the
        // returned text.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classpath, "org.bukkit.Server").directory(server.toFile()).redirectErrorStream(true).start();
        // Closing the writer ends the child's input after stop. Reading all output before waitFor
        // keeps the child from blocking on a full pipe.
        try (Writer in = new OutputStreamWriter(process.getOutputStream())) {
            in.write(String.join("\n", lines) + "\nstop\n");
        }
        String out = new String(process.getInputStream().readAllBytes());
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return out;
    }

    void settings(String yaml) throws Exception {
        // Every settings file ends with the same kick message, so tests can match "was kicked: Go
        // away". The YAML passed in must end in a newline, or the two keys merge into one line.
        Files.writeString(folder.resolve("settings.yml"), yaml + "kickMessage: Go away\n");
    }

    String whitelist() throws Exception {
        return Files.readString(folder.resolve("whitelist.yml"));
    }

    @Test
    void firstStartCopiesSettingsAndSeedsTheWhitelist() throws Exception {
        // A player file Steve.dat and an old whitelist.txt are the two sources seeded on first
        // start. The expected list has both names in lowercase, steve first, and the old file
        // renamed to whitelist.txt.old.
        Files.createDirectories(server.resolve("world/players"));
        Files.createFile(server.resolve("world/players/Steve.dat"));
        Files.writeString(folder.resolve("whitelist.txt"), "# old list\nAlice=1\n");
        String out = run("login steve", "login ALICE");
        // No settings.yml was written, so the plug-in must have copied its bundled default
        // unchanged.
        assertEquals(Files.readString(Path.of("src/main/resources/settings.yml")), Files.readString(folder.resolve("settings.yml")));
        assertEquals("whitelisted:\n- steve\n- alice\n", whitelist());
        assertTrue(Files.exists(folder.resolve("whitelist.txt.old")));
        assertFalse(Files.exists(folder.resolve("whitelist.txt")));
        // Join lines show the name as typed, while the stored list holds it in lowercase.
        assertTrue(out.contains("steve joined the game") && out.contains("ALICE joined the game"), out);
    }

    @Test
    void seedingFromAWorldWithoutPlayersStillImportsWhitelistTxt() throws Exception {
        // The world setting names a folder with no players directory, yet the old whitelist.txt is
        // still imported.
        settings("world: survival\n");
        Files.writeString(folder.resolve("whitelist.txt"), "Alice\n");
        String out = run("login alice");
        assertEquals("whitelisted:\n- alice\n", whitelist());
        assertTrue(out.contains("alice joined the game"), out);
    }

    @Test
    void loginLetsInWhitelistedNamesAndKicksOthersUntilTurnedOff() throws Exception {
        settings("");
        // bob is stored and BoB still joins, so matching ignores case. mallory is kicked until wl
        // off, then joins.
        String out = run("wl bob", "login BoB", "login mallory", "wl off", "login mallory");
        assertTrue(out.contains("BoB joined the game"), out);
        assertTrue(out.contains("mallory was kicked: Go away\n[WL] Disabled!\nmallory joined the game"), out);
    }

    @Test
    void addStoresEachNameOnce() throws Exception {
        // Bob is stored as bob, so the later wl bob reports a duplicate and the list keeps exactly
        // two entries.
        String out = run("wl Bob carol", "wl bob", "login bob", "login carol");
        assertEquals("whitelisted:\n- bob\n- carol\n", whitelist());
        assertTrue(out.contains("[WL] Player bob already whitelisted!"), out);
        assertTrue(out.contains("bob joined the game") && out.contains("carol joined the game"), out);
    }

    @Test
    void removeTakesNamesOffWhateverTheirCase() throws Exception {
        Files.createDirectories(server.resolve("world/players"));
        Files.createFile(server.resolve("world/players/Steve.dat"));
        settings("");
        // Bob matches the stored bob, and steve matches the name seeded from Steve.dat. nobody
        // gives the not-on-list reply, and carol alone remains.
        String out = run("wl bob carol", "wl remove Bob steve nobody", "login bob", "login steve", "login carol");
        assertEquals("whitelisted:\n- carol\n", whitelist());
        assertTrue(out.contains("[WL] Player nobody not on the whitelist!"), out);
        assertTrue(out.contains("bob was kicked: Go away\nsteve was kicked: Go away\ncarol joined the game"), out);
    }

    @Test
    void onAndOffNeedPermission() throws Exception {
        Files.writeString(server.resolve("ops.txt"), "dan\n");
        // The console has every permission, bob is not an op, and dan is named in ops.txt. The
        // expected text is the six replies in order, with replies to players prefixed by [to
        // NAME].
        String out = run("wl on", "as bob wl off", "as dan wl off", "wl off", "as bob wl on", "wl on");
        assertTrue(out.contains("[WL] Already enabled!\n[to bob] [WL] Not enough permissions!\n[to dan] [WL] Disabled!\n"
                + "[WL] Already disabled!\n[to bob] [WL] Not enough permissions!\n[WL] Enabled!\n"), out);
    }

    @Test
    void withoutPermissionsOnlyOpsRunCommands() throws Exception {
        Files.writeString(server.resolve("ops.txt"), "dan\n");
        // With usePermissions false the check falls back to op status. The refusal bob gets
        // carries no [WL] prefix.
        settings("usePermissions: false\n");
        String out = run("as bob wl carol", "as dan wl carol");
        assertTrue(out.contains("[to bob] You do not have enough permissions to do that!\n[to dan] [WL] Player carol whitelisted!"), out);
    }

    @Test
    void addWorldWhitelistsItsPlayersAndKeepsTheStoredOnes() throws Exception {
        Files.createDirectories(server.resolve("nether/players"));
        Files.createFile(server.resolve("nether/players/Zed.dat"));
        // wl add with no world, and then with a missing world, gives the two errors. The nether
        // folder's Zed.dat whitelists zed, and bob, added earlier, stays on the list.
        String out = run("wl bob", "wl add", "wl add nowhere", "wl add nether", "login zed");
        assertTrue(out.contains("You must specify a world to whitelist!\nWorld nowhere seems to not exist!"), out);
        assertTrue(out.contains("Done!\nzed joined the game"), out);
        assertEquals("whitelisted:\n- bob\n- zed\n", whitelist());
        // A second run on the same folder shows that both names were saved.
        out = run("login bob", "login zed");
        assertTrue(out.contains("bob joined the game\nzed joined the game"), out);
    }

    @Test
    void helpListsTheCommands() throws Exception {
        String out = run("wl help", "wl");
        assertTrue(out.contains("/wl remove <player> -- Remove player from WL"), out);
        assertTrue(out.contains("Use /wl help so see commands!"), out);
    }

    /**
     * Shared by both database tests. The second run proves the list survives a restart, and no
     * whitelist.yml may appear because the database replaces the file.
     */
    void checkDatabase(String yaml) throws Exception {
        settings(yaml);
        String out = run("wl bob carol", "wl Bob", "wl remove carol");
        assertTrue(out.contains("Player bob already whitelisted!\nPlayer carol removed from whitelist!"), out);
        out = run("login bob", "login carol");
        assertTrue(out.contains("bob joined the game\ncarol was kicked: Go away"), out);
        assertFalse(Files.exists(folder.resolve("whitelist.yml")));
    }

    @Test
    void sqliteKeepsTheListAcrossRestarts() throws Exception {
        checkDatabase("useSQLite: true\n");
        assertTrue(Files.exists(folder.resolve("Skillz.db")));
    }

    @Test
    void mysqlKeepsTheListAcrossRestarts() throws Exception {
        // Drops the table first so that names from an earlier run cannot make the duplicate and
        // removal checks pass or fail.
        try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost/wltest", "wltest", "wltest")) {
            c.createStatement().execute("DROP TABLE IF EXISTS Whitelist");
        }
        checkDatabase("useMySQL: true\n" + MYSQL);
    }

    @Test
    void mysqlUnreachableFallsBackToTheFile() throws Exception {
        settings("useMySQL: true\n" + MYSQL.replace("localhost", "localhost:1"));
        String out = run("wl bob", "login bob");
        assertTrue(out.contains("MySQL connection failed"), out);
        // After the failed connect, the plug-in keeps working from whitelist.yml.
        assertTrue(out.contains("[WL] Player bob whitelisted!\nbob joined the game"), out);
        assertEquals("whitelisted:\n- bob\n", whitelist());
    }

    @Test
    void bothDatabasesDisableThePlugin() throws Exception {
        // With both flags on, the plug-in disables itself while enabling. No login listener is
        // left, so mallory joins, and wl is no longer dispatched.
        settings("useSQLite: true\nuseMySQL: true\n" + MYSQL);
        String out = run("login mallory", "wl bob");
        assertTrue(out.contains("SQLite and MySQL can't both be true! Plugin disabling!"), out);
        assertTrue(out.contains("mallory joined the game\nUnknown command: wl"), out);
    }
}
