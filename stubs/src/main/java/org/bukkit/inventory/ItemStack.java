// Stand-in for the Bukkit server API: an item of a numeric type id (0 is an empty hand).
package org.bukkit.inventory;

/**
 * Only a type id is kept; Bukkit's also has an amount.
 */
public class ItemStack
{
    private final int typeId;

    public ItemStack(int typeId)
    {
        this.typeId = typeId;
    }

    public int getTypeId()
    {
        return typeId;
    }
}
