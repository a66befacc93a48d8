// Stand-in for the Bukkit server API: a value that a plugin attaches to a player.
package org.bukkit.metadata;

import org.bukkit.plugin.java.JavaPlugin;

public class FixedMetadataValue
{
    private final JavaPlugin owningPlugin;
    private final Object value;

    public FixedMetadataValue(JavaPlugin owningPlugin, Object value)
    {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    public JavaPlugin getOwningPlugin()
    {
        return owningPlugin;
    }

    public Object value()
    {
        return value;
    }
}
