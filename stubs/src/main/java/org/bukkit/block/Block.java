// Stand-in for the Bukkit server API: one block of a world, read and written through the world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;

public class Block
{
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z)
    {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getTypeId()
    {
        return world.getBlockTypeIdAt(x, y, z);
    }

    public void setTypeId(int id)
    {
        world.setBlockTypeIdAt(x, y, z, id);
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public int getZ()
    {
        return z;
    }

    public Location getLocation()
    {
        return new Location(world, x, y, z, 0, 0);
    }
}
