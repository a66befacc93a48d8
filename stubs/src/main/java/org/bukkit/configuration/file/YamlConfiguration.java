// Stand-in for the Bukkit server API: a configuration read from and written to a YAML file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends ConfigurationSection
{
    // A missing or unreadable file gives an empty configuration, and the error is printed.
    public static YamlConfiguration loadConfiguration(File file)
    {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists())
        {
            try (InputStream in = new FileInputStream(file))
            {
                Object root = new Yaml().load(in);
                // A top level that is not a map gives an empty configuration with no message in
                // this stub, while Bukkit reports that it cannot load the file.
                if (root instanceof Map)
                {
                    fill(config, (Map<?, ?>) root);
                }
            }
            catch (IOException | RuntimeException ex)
            {
                System.err.println("Cannot load " + file + ": " + ex);
            }
        }
        return config;
    }

    private static void fill(ConfigurationSection section, Map<?, ?> map)
    {
        for (Map.Entry<?, ?> entry: map.entrySet())
        {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map)
            {
                fill(section.createSection(key), (Map<?, ?>) entry.getValue());
            }
            else
            {
                section.set(key, entry.getValue());
            }
        }
    }

    public void save(File file) throws IOException
    {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml(options).dump(toMap(this)), StandardCharsets.UTF_8);
    }

    private static Map<String, Object> toMap(ConfigurationSection section)
    {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry: section.getValues(false).entrySet())
        {
            Object value = entry.getValue();
            map.put(entry.getKey(), value instanceof ConfigurationSection ? toMap((ConfigurationSection) value) : value);
        }
        return map;
    }
}
