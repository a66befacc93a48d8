// Stand-in for the Bukkit server API: the listener methods registered for one event class.
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class HandlerList
{
    // One registered @EventHandler method, with the plugin that registered it.
    public record Handler(JavaPlugin plugin, Listener listener, Method method)
    {
    }

    private static final List<HandlerList> allLists = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    public HandlerList()
    {
        allLists.add(this);
    }

    public void register(Handler handler)
    {
        // Kept in registration order; Bukkit orders handlers by priority.
        handlers.add(handler);
    }

    // A copy, so that a handler may register or unregister while the event is handed on.
    public List<Handler> getHandlers()
    {
        return new ArrayList<>(handlers);
    }

    public void unregister(JavaPlugin plugin)
    {
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    public void unregister(Listener listener)
    {
        handlers.removeIf(handler -> handler.listener() == listener);
    }

    public static void unregisterAll(JavaPlugin plugin)
    {
        for (HandlerList list: allLists)
        {
            list.unregister(plugin);
        }
    }
}
