package com.solletec.racetournaments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import standin.Host;

/**
 * Loads the built plugin on the stand-in server as the start does, and feeds it the start's
 * actions.
 */
public abstract class ServerTestBase
{
    /**
     * Fresh per test and given to the loader as the plugins folder, so no saved data carries over.
     */
    @Rule
    public TemporaryFolder pluginsFolder = new TemporaryFolder();

    protected final ByteArrayOutputStream output = new ByteArrayOutputStream();
    protected Server server;
    protected JavaPlugin plugin;
    protected Host host;

    @Before
    public void start() throws Exception
    {
        if (plugin != null)
        {
            HandlerList.unregisterAll(plugin);
        }
        output.reset();
        server = new Server(new PrintStream(output, true));
        plugin = JavaPluginLoader.loadPlugin(server, new File("target/classes"), pluginsFolder.getRoot());
        host = new Host(server);
    }

    @After
    public void stop()
    {
        // Handler lists are static and outlive the server, so a plugin left registered would get
        // later tests' events.
        HandlerList.unregisterAll(plugin);
    }

    // Does the actions and gives what they printed, failing if an exception was printed.
    protected String run(String... actions)
    {
        // So the SEVERE check and the result cover only these actions.
        output.reset();
        for (String action: actions)
        {
            host.act(action);
        }
        String printed = output.toString();
        // Server.printError writes this marker when a command throws.
        assertFalse(printed, printed.contains("[server] SEVERE"));
        return printed;
    }

    // Alice, an op, sets up a race and leaves it: spawn at 2 64 z+1, a start line over x 0..4,
    // y 64..65 at z+5, a finish line there at z+40 with a tripwire at 2 64 z+40, and a free horse.
    protected void setUpRace(String name, int z)
    {
        // Joining again would put a new Alice in the server's map.
        if (server.getPlayer("Alice") == null)
        {
            run("join Alice op");
        }
        run("cmd Alice rt create " + name, "cmd Alice rt leave", "move Alice 2 64 " + (z + 1),
            "cmd Alice rt set spawn " + name, "hold Alice 369",
            "click Alice left 0 64 " + (z + 5), "click Alice right 4 65 " + (z + 5), "cmd Alice rt set start " + name,
            "block 2 64 " + (z + 40) + " 132",
            "click Alice left 0 64 " + (z + 40), "click Alice right 4 65 " + (z + 40), "cmd Alice rt set finish " + name);
        // Run only while freeHorse is false, so the race ends with a free horse either way.
        if (!RaceTournaments.findRace(name).freeHorse())
        {
            run("cmd Alice rt toggle horse " + name);
        }
    }

    protected static void assertHas(String printed, String... parts)
    {
        for (String part: parts)
        {
            assertTrue(part + " not in:\n" + printed, printed.contains(part));
        }
    }

    protected static void assertLacks(String printed, String... parts)
    {
        for (String part: parts)
        {
            assertFalse(part + " in:\n" + printed, printed.contains(part));
        }
    }

    /**
     * Throws NoSuchFileException if the plugin has not saved that file.
     */
    protected String dataFile(String name) throws IOException
    {
        return Files.readString(new File(pluginsFolder.getRoot(), "RaceTournaments/" + name).toPath());
    }
}
