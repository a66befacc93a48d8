// Stand-in for the Bukkit server API: a section of a configuration, its values read and written by
// dotted paths ("spawn.x"). Setting a path to null removes it.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection
{
    protected final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String path)
    {
        int dot = path.indexOf('.');
        if (dot < 0)
        {
            return values.get(path);
        }
        ConfigurationSection section = getConfigurationSection(path.substring(0, dot));
        return section == null ? null : section.get(path.substring(dot + 1));
    }

    public void set(String path, Object value)
    {
        int dot = path.indexOf('.');
        if (dot >= 0)
        {
            ConfigurationSection section = getConfigurationSection(path.substring(0, dot));
            if (section == null && value != null)
            {
                section = createSection(path.substring(0, dot));
            }
            if (section != null)
            {
                section.set(path.substring(dot + 1), value);
            }
        }
        else if (value == null)
        {
            values.remove(path);
        }
        else
        {
            values.put(path, value);
        }
    }

    public ConfigurationSection createSection(String path)
    {
        ConfigurationSection section = new ConfigurationSection();
        set(path, section);
        return section;
    }

    public ConfigurationSection getConfigurationSection(String path)
    {
        Object value = get(path);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    public Set<String> getKeys(boolean deep)
    {
        // The deep flag is ignored in this stub, so only this section's own keys come back, while
        // Bukkit with deep set to true also lists nested keys as dotted paths.
        return new LinkedHashSet<>(values.keySet());
    }

    public Map<String, Object> getValues(boolean deep)
    {
        // Here deep is ignored as well, and nested sections stay as section objects.
        return new LinkedHashMap<>(values);
    }

    public String getString(String path)
    {
        return getString(path, null);
    }

    public String getString(String path, String def)
    {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path)
    {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public double getDouble(String path)
    {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public boolean getBoolean(String path)
    {
        return Boolean.TRUE.equals(get(path));
    }

    public List<String> getStringList(String path)
    {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List)
        {
            for (Object item: (List<?>) get(path))
            {
                // Every item becomes text in this stub, null included, while Bukkit keeps only
                // strings and primitive wrappers.
                list.add(String.valueOf(item));
            }
        }
        return list;
    }
}
