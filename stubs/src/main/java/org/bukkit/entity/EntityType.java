// Stand-in for the Bukkit server API: the kinds of entity on this server.
package org.bukkit.entity;

public enum EntityType
{
    PLAYER, HORSE
}
