// Stand-in for the Bukkit server API: the base of a plugin's main class, set up by
// JavaPluginLoader.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public abstract class JavaPlugin
{
    Server server;
    String name;
    File dataFolder;

    public Server getServer()
    {
        return server;
    }

    public String getName()
    {
        return name;
    }

    public File getDataFolder()
    {
        return dataFolder;
    }

    public Logger getLogger()
    {
        return Logger.getLogger(name);
    }

    // A file bundled in the plugin's jar, or null.
    public InputStream getResource(String fileName)
    {
        return getClass().getClassLoader().getResourceAsStream(fileName);
    }

    public void onEnable()
    {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        return false;
    }
}
