/*
 * Spawns a horse at a location through that location's world and wraps it so its coat, tameness
 * and saddle can be set, then hands the entity back.
 */
package com.solletec.horsemodifier;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;
import org.bukkit.entity.LivingEntity;

/**
 * A horse spawned through the server API, and the changes made to it.
 */
public class HorseModifier
{
    // Coats a horse can be given.
    public enum HorseVariant
    {
        WHITE, CREAMY, CHESTNUT, BROWN, BLACK, GRAY, DARK_BROWN
    }

    private final Horse horse;

    private HorseModifier(Horse horse)
    {
        this.horse = horse;
    }

    public static HorseModifier spawn(Location loc)
    {
        return new HorseModifier((Horse) loc.getWorld().spawnEntity(loc, EntityType.HORSE));
    }

    public void setVariant(HorseVariant variant)
    {
        // Converts by constant name, so each HorseVariant must carry the name of a Horse.Color
        // constant, or valueOf throws IllegalArgumentException.
        horse.setColor(Horse.Color.valueOf(variant.name()));
    }

    public void setTamed(boolean tamed)
    {
        horse.setTamed(tamed);
    }

    public void setSaddled(boolean saddled)
    {
        horse.setSaddled(saddled);
    }

    public LivingEntity getHorse()
    {
        return horse;
    }
}
