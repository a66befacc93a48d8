// Stand-in for the Bukkit server API: a connected player. An op has every permission; others have
// the ones whose default the server's plugins declare as true.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

public class Player extends LivingEntity implements CommandSender
{
    private final String name;
    private final boolean op;
    private final Map<String, List<FixedMetadataValue>> metadata = new HashMap<>();
    private ItemStack itemInHand = new ItemStack(0);

    public Player(String name, boolean op)
    {
        super(EntityType.PLAYER);
        this.name = name;
        this.op = op;
    }

    public String getName()
    {
        return name;
    }

    public String getDisplayName()
    {
        return name;
    }

    public boolean hasPermission(String permission)
    {
        // An op passes even a permission whose default is false, and a default of not op is never
        // granted in this stub, while Bukkit follows each declared default.
        return op || "true".equals(Bukkit.getServer().getPermissionDefaults().get(permission));
    }

    public void sendMessage(String message)
    {
        Bukkit.getServer().print(name, message);
    }

    public ItemStack getItemInHand()
    {
        return itemInHand;
    }

    public void setItemInHand(ItemStack item)
    {
        itemInHand = item;
    }

    public void setMetadata(String key, FixedMetadataValue value)
    {
        removeMetadata(key, value.getOwningPlugin());
        metadata.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    public List<FixedMetadataValue> getMetadata(String key)
    {
        return metadata.getOrDefault(key, new ArrayList<>());
    }

    public boolean hasMetadata(String key)
    {
        return !getMetadata(key).isEmpty();
    }

    public void removeMetadata(String key, JavaPlugin plugin)
    {
        getMetadata(key).removeIf(value -> value.getOwningPlugin() == plugin);
    }
}
