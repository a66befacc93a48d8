// Stand-in for the Bukkit server API: how a player interacts with a block.
package org.bukkit.event.block;

/**
 * Bukkit's Action also has LEFT_CLICK_AIR, RIGHT_CLICK_AIR and PHYSICAL, which this stub lacks.
 */
public enum Action
{
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK
}
