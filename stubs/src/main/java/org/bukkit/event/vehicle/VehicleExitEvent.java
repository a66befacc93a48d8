// Stand-in for the Bukkit server API: an entity gets off what it rides.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Unlike Bukkit's VehicleExitEvent, this one cannot be cancelled.
 */
public class VehicleExitEvent extends Event
{
    private static final HandlerList handlers = new HandlerList();
    private final Entity vehicle, exited;

    public VehicleExitEvent(Entity vehicle, Entity exited)
    {
        this.vehicle = vehicle;
        this.exited = exited;
    }

    public Entity getVehicle()
    {
        return vehicle;
    }

    public Entity getExited()
    {
        return exited;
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
