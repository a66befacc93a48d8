package com.solletec.configaccessor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One YAML file of a plugin's data folder, first written there from the copy bundled in the
 * plugin's jar.
 */
public class ConfigAccessor
{
    private final JavaPlugin plugin;
    private final File configFile;
    private YamlConfiguration config;

    public ConfigAccessor(JavaPlugin plugin, String fileName)
    {
        this.plugin = plugin;
        // The file sits directly in the data folder, and its bare name is also the name looked up
        // among the resources bundled in the jar.
        configFile = new File(plugin.getDataFolder(), fileName);
    }

    /**
     * Write the bundled file into the data folder, only when it is not there yet.
     */
    public void saveDefaultConfig()
    {
        if (configFile.exists())
        {
            return;
        }
        try (InputStream in = plugin.getResource(configFile.getName()))
        {
            // The data folder may not exist on first run, and the copy fails without its parent
            // directory.
            configFile.getParentFile().mkdirs();
            Files.copy(in, configFile.toPath());
        }
        catch (IOException ex)
        {
            plugin.getLogger().log(Level.SEVERE, "Could not save " + configFile, ex);
        }
    }

    /**
     * The file's configuration, loaded from the data folder on first use.
     */
    public YamlConfiguration getConfig()
    {
        // The file is read once and then cached, so later changes to it on disk are not seen until
        // a new accessor is created.
        if (config == null)
        {
            config = YamlConfiguration.loadConfiguration(configFile);
        }
        return config;
    }

    public void saveConfig()
    {
        try
        {
            getConfig().save(configFile);
        }
        catch (IOException ex)
        {
            plugin.getLogger().log(Level.SEVERE, "Could not save " + configFile, ex);
        }
    }
}
