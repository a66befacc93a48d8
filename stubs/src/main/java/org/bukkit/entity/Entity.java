// Stand-in for the Bukkit server API: something in a world that can ride or be ridden. A passenger
// stands where its vehicle stands.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public abstract class Entity
{
    private final UUID uuid = UUID.randomUUID();
    private final EntityType type;
    private Location location;
    private Entity vehicle, passenger;
    private String customName;

    protected Entity(EntityType type)
    {
        this.type = type;
    }

    public UUID getUniqueId()
    {
        return uuid;
    }

    public EntityType getType()
    {
        return type;
    }

    public Location getLocation()
    {
        return vehicle != null ? vehicle.getLocation() : location;
    }

    public World getWorld()
    {
        return getLocation().getWorld();
    }

    // Moves the entity, off its vehicle first; a passenger moves along.
    public boolean teleport(Location loc)
    {
        // A vehicle with a passenger moves here and returns true; Bukkit refuses that teleport and
        // returns false.
        leaveVehicle();
        location = loc;
        return true;
    }

    public Entity getVehicle()
    {
        return vehicle;
    }

    public boolean isInsideVehicle()
    {
        return vehicle != null;
    }

    public boolean leaveVehicle()
    {
        if (vehicle == null)
        {
            return false;
        }
        location = vehicle.getLocation();
        vehicle.passenger = null;
        vehicle = null;
        return true;
    }

    public Entity getPassenger()
    {
        return passenger;
    }

    public boolean setPassenger(Entity newPassenger)
    {
        if (passenger != null)
        {
            passenger.leaveVehicle();
        }
        newPassenger.leaveVehicle();
        newPassenger.vehicle = this;
        passenger = newPassenger;
        return true;
    }

    public void setCustomName(String name)
    {
        customName = name;
    }

    public String getCustomName()
    {
        return customName;
    }

    // Takes the entity out of its world, dropping its passenger.
    public void remove()
    {
        if (passenger != null)
        {
            passenger.leaveVehicle();
        }
        leaveVehicle();
        getWorld().getEntities().remove(this);
    }
}
