// Stand-in for the Bukkit server API: the static way to the one running server.
package org.bukkit;

public final class Bukkit
{
    private static Server server;

    public static Server getServer()
    {
        return server;
    }

    /**
     * Replaces any earlier server; Bukkit throws on a second call.
     */
    public static void setServer(Server newServer)
    {
        server = newServer;
    }

    public static World getWorld(String name)
    {
        return server.getWorld(name);
    }
}
