/*
 * Describes a box of blocks in one world by six inclusive bounds and can scan or overwrite every
 * block inside it.
 */
package com.solletec.racetournaments;

import org.bukkit.Bukkit;
import org.bukkit.World;

public class RaceLine
{
    /**
     * Laid out as minX, maxX, minY, maxY, minZ, maxZ; each loop runs from the first bound of a
     * pair up to the second, so a pair given in reverse order gives no blocks. Example: {0, 2, 64,
     * 64, 10, 10} covers three blocks.
     */
    private int[] corners;
    private World world;

    public RaceLine(World world, int[] corners)
    {
        this.world = world;
        this.corners = corners;
    }

    public RaceLine(String worldName, int[] corners)
    {
        world = Bukkit.getWorld(worldName);
        this.corners = corners;
    }

    public World getWorld()
    {
        return world;
    }

    public int[] getCorners()
    {
        return corners;
    }

    public void setWorld(World newWorld)
    {
        world = newWorld;
    }

    public void setCorners(int[] newCorners)
    {
        corners = newCorners;
    }

    // Checks if line contains a tripwire block
    public boolean hasTripwire()
    {
        for (int x = corners[0]; x <= corners[1]; x++)
        {
            for (int y = corners[2]; y <= corners[3]; y++)
            {
                for (int z = corners[4]; z <= corners[5]; z++)
                {
                    // Returns at the first block whose type id is 132, so the rest of the box is
                    // not scanned.
                    if (world.getBlockTypeIdAt(x, y, z) == 132) return true;
                }
            }
        }
        return false;
    }

    public void setBlocks(int id)
    {
        for (int x = corners[0]; x <= corners[1]; x++)
        {
            for (int y = corners[2]; y <= corners[3]; y++)
            {
                for (int z = corners[4]; z <= corners[5]; z++)
                {
                    world.getBlockAt(x, y, z).setTypeId(id);
                }
            }
        }
    }
}
