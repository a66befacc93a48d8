// Stand-in for the Bukkit server API: a mob or a player.
package org.bukkit.entity;

public abstract class LivingEntity extends Entity
{
    protected LivingEntity(EntityType type)
    {
        super(type);
    }
}
