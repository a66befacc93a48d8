// Stand-in for the Bukkit server API: a world that holds block type ids (0, air, where none is set)
// and the entities spawned in it.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;

public class World
{
    private final String name;
    private final Map<String, Integer> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public int getBlockTypeIdAt(int x, int y, int z)
    {
        return blocks.getOrDefault(x + "," + y + "," + z, 0);
    }

    public void setBlockTypeIdAt(int x, int y, int z, int id)
    {
        if (id == 0)
        {
            blocks.remove(x + "," + y + "," + z);
        }
        else
        {
            blocks.put(x + "," + y + "," + z, id);
        }
    }

    public Block getBlockAt(int x, int y, int z)
    {
        return new Block(this, x, y, z);
    }

    public List<Entity> getEntities()
    {
        // The live list, which Entity.remove edits; Bukkit returns a fresh copy.
        return entities;
    }

    // Only horses are spawned by type; players come in through Server.join.
    public Entity spawnEntity(Location loc, EntityType type)
    {
        if (type != EntityType.HORSE)
        {
            throw new IllegalArgumentException("Cannot spawn " + type);
        }
        Entity horse = new Horse();
        horse.teleport(loc);
        entities.add(horse);
        return horse;
    }
}
