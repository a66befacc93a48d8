package com.solletec.racetournaments;

import static org.junit.Assert.assertFalse;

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
        HandlerList.unregisterAll(plugin);
    }

    // Does the actions and gives what they printed, failing if an exception was printed.
    protected String run(String... actions)
    {
        output.reset();
        for (String action: actions)
        {
            host.act(action);
        }
        String printed = output.toString();
        assertFalse(printed, printed.contains("[server] SEVERE"));
        return printed;
    }

    protected String dataFile(String name) throws IOException
    {
        return Files.readString(new File(pluginsFolder.getRoot(), "RaceTournaments/" + name).toPath());
    }
}
