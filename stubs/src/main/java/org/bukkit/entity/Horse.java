// Stand-in for the Bukkit server API: a horse that a player can ride.
package org.bukkit.entity;

public class Horse extends LivingEntity
{
    public enum Color
    {
        WHITE, CREAMY, CHESTNUT, BROWN, BLACK, GRAY, DARK_BROWN
    }

    private Color color = Color.BROWN;
    private boolean tamed, saddled;

    public Horse()
    {
        super(EntityType.HORSE);
    }

    public void setColor(Color newColor)
    {
        color = newColor;
    }

    public void setTamed(boolean isTamed)
    {
        tamed = isTamed;
    }

    public void setSaddled(boolean isSaddled)
    {
        saddled = isSaddled;
    }
}
