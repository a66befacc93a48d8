// Stand-in for the Bukkit server API: registers listeners and hands events to them. An exception
// that a listener throws is printed on the server's output, and the other listeners still run.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager
{
    // Each @EventHandler method goes into the static HandlerList of the event class it takes.
    public void registerEvents(Listener listener, JavaPlugin plugin)
    {
        // Only public methods count here, and priority and ignoreCancelled are ignored, unlike
        // Bukkit.
        for (Method method: listener.getClass().getMethods())
        {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1)
            {
                try
                {
                    HandlerList list = (HandlerList) method.getParameterTypes()[0].getMethod("getHandlerList").invoke(null);
                    list.register(new HandlerList.Handler(plugin, listener, method));
                }
                catch (ReflectiveOperationException ex)
                {
                    throw new IllegalArgumentException(method + " takes no event with a handler list", ex);
                }
            }
        }
    }

    public void callEvent(Event event)
    {
        for (HandlerList.Handler handler: event.getHandlers().getHandlers())
        {
            try
            {
                handler.method().invoke(handler.listener(), event);
            }
            catch (InvocationTargetException ex)
            {
                Bukkit.getServer().printError("Could not pass event " + event.getClass().getSimpleName()
                    + " to " + handler.plugin().getName(), ex.getCause());
            }
            catch (IllegalAccessException ex)
            {
                throw new IllegalStateException(ex);
            }
        }
    }
}
