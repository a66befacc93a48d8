// Stand-in for the Bukkit server API: loads a plugin jar (or class folder) as a server does, from
// the plugin.yml inside it, and enables the plugin.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import org.bukkit.Server;
import org.yaml.snakeyaml.Yaml;

/**
 * Bukkit's loader is an instance that the plugin manager uses, not a static helper as in this
 * stub.
 */
public final class JavaPluginLoader
{
    // The data folder is pluginsFolder/<name>; the commands and permission defaults of plugin.yml
    // are handed to the server.
    @SuppressWarnings("unchecked")
    public static JavaPlugin loadPlugin(Server server, File file, File pluginsFolder) throws Exception
    {
        URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, JavaPluginLoader.class.getClassLoader());
        URL descriptionUrl = loader.findResource("plugin.yml");
        if (descriptionUrl == null)
        {
            throw new IllegalArgumentException(file + " holds no plugin.yml");
        }
        Map<String, Object> description;
        try (InputStream in = descriptionUrl.openStream())
        {
            description = new Yaml().load(in);
        }

        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.server = server;
        plugin.name = (String) description.get("name");
        plugin.dataFolder = new File(pluginsFolder, plugin.name);
        Map<String, Object> commands = (Map<String, Object>) description.get("commands");
        if (commands != null)
        {
            for (String command: commands.keySet())
            {
                server.addCommand(command, plugin);
            }
        }
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.get("permissions");
        if (permissions != null)
        {
            for (Map.Entry<String, Map<String, Object>> permission: permissions.entrySet())
            {
                server.getPermissionDefaults().put(permission.getKey(), String.valueOf(permission.getValue().get("default")));
            }
        }

        try
        {
            plugin.onEnable();
        }
        catch (RuntimeException ex)
        {
            server.printError("Error occurred while enabling " + plugin.name, ex);
        }
        return plugin;
    }
}
