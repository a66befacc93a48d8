// Stand-in for the Bukkit server API: an entity presses a block, such as a tripwire.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Unlike Bukkit's event, this one cannot be cancelled.
 */
public class EntityInteractEvent extends Event
{
    private static final HandlerList handlers = new HandlerList();
    private final Entity entity;
    private final Block block;

    public EntityInteractEvent(Entity entity, Block block)
    {
        this.entity = entity;
        this.block = block;
    }

    public Entity getEntity()
    {
        return entity;
    }

    public Block getBlock()
    {
        return block;
    }

    public HandlerList getHandlers()
    {
        return handlers;
    }

    public static HandlerList getHandlerList()
    {
        return handlers;
    }
}
