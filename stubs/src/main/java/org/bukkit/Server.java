// Stand-in for the Bukkit server API: the server, with its worlds, players, plugin commands,
// permission defaults, plugin manager and scheduler. Every message that a player or the console
// gets is printed on its output as "[name] text", colour codes stripped.
package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server
{
    private final PrintStream out;
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, JavaPlugin> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = new CommandSender()
    {
        public String getName()
        {
            return "console";
        }

        public void sendMessage(String message)
        {
            print("console", message);
        }

        public boolean hasPermission(String permission)
        {
            return true;
        }
    };

    public Server(PrintStream out)
    {
        this.out = out;
        createWorld("world");
        Bukkit.setServer(this);
    }

    public void print(String name, String message)
    {
        out.println("[" + name + "] " + ChatColor.stripColor(message));
    }

    public void printError(String what, Throwable ex)
    {
        out.println("[server] SEVERE " + what);
        ex.printStackTrace(out);
    }

    public World getWorld(String name)
    {
        return worlds.get(name);
    }

    // The world of that name, made on first use.
    public World createWorld(String name)
    {
        return worlds.computeIfAbsent(name, World::new);
    }

    public Collection<Player> getOnlinePlayers()
    {
        return new ArrayList<>(players.values());
    }

    public Player getPlayer(String name)
    {
        return players.get(name);
    }

    // Connects a player at 0 64 0 in "world".
    public Player join(String name, boolean op)
    {
        Player player = new Player(name, op);
        player.teleport(new Location(getWorld("world"), 0, 64, 0, 0, 0));
        players.put(name, player);
        return player;
    }

    public void quit(Player player)
    {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.leaveVehicle();
        players.remove(player.getName());
    }

    public CommandSender getConsoleSender()
    {
        return console;
    }

    // Permission name to its default in plugin.yml: true, false, op or not op.
    public Map<String, String> getPermissionDefaults()
    {
        return permissionDefaults;
    }

    public void addCommand(String name, JavaPlugin plugin)
    {
        commands.put(name.toLowerCase(), plugin);
    }

    // Runs a command line without its slash. An exception from the plugin is printed, and the
    // sender is told, as a server does.
    public boolean dispatchCommand(CommandSender sender, String commandLine)
    {
        String[] words = commandLine.split(" ");
        String label = words[0].toLowerCase();
        JavaPlugin plugin = commands.get(label);
        if (plugin == null)
        {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = new String[words.length - 1];
        System.arraycopy(words, 1, args, 0, args.length);
        try
        {
            // A false return goes back as is; Bukkit would then send the command's usage text from
            // plugin.yml.
            return plugin.onCommand(sender, new Command(label), label, args);
        }
        catch (RuntimeException ex)
        {
            printError("Unhandled exception executing command '" + commandLine + "' in plugin " + plugin.getName(), ex);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    public PluginManager getPluginManager()
    {
        return pluginManager;
    }

    public BukkitScheduler getScheduler()
    {
        return scheduler;
    }
}
