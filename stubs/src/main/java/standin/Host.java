// Stand-in for the Bukkit server API: a host that does a server's part. It loads the plugin jar
// named on its command line, with its data folder in plugins/<plugin name>, and reads one action a
// line from standard input (see usage below).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPluginLoader;

public class Host
{
    private static final String USAGE = String.join("\n",
        "join NAME [op]                player NAME connects at 0 64 0 in world \"world\"",
        "cmd NAME rt ARGS...           NAME (or console) runs /rt ARGS",
        "hold NAME ID                  NAME holds an item of type ID",
        "click NAME left|right X Y Z   NAME clicks the block at X Y Z",
        "move NAME X Y Z [WORLD]       NAME (with what it rides) walks to X Y Z",
        "block X Y Z [ID]              sets or prints the type id of that block in \"world\"",
        "trip NAME X Y Z               what NAME rides (NAME on foot) presses the block at X Y Z",
        "dismount NAME                 NAME gets off what it rides",
        "quit NAME                     NAME disconnects",
        "look NAME                     prints where NAME is and what it rides",
        "tick N                        N server ticks pass, at 20 a second");

    private final Server server;

    public Host(Server server)
    {
        this.server = server;
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length != 1)
        {
            System.out.println("usage: java -jar bukkit-stand-in.jar PLUGIN.jar < actions\n" + USAGE);
            System.exit(2);
        }
        Server server = new Server(System.out);
        JavaPluginLoader.loadPlugin(server, new File(args[0]), new File("plugins"));
        Host host = new Host(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
            host.act(line);
        }
    }

    // Does one action line; a line that is not understood is answered with the usage.
    public void act(String line)
    {
        if (line.isBlank() || line.startsWith("#"))
        {
            return;
        }
        try
        {
            act(line.trim().split("\\s+"));
        }
        catch (RuntimeException ex)
        {
            server.print("host", "cannot do '" + line + "': " + ex.getMessage() + "\n" + USAGE);
        }
    }

    private void act(String[] w)
    {
        switch (w[0])
        {
            case "join":
                server.join(w[1], w.length > 2 && w[2].equals("op"));
                return;
            case "cmd":
                CommandSender sender = w[1].equals("console") ? server.getConsoleSender() : player(w[1]);
                server.dispatchCommand(sender, String.join(" ", java.util.Arrays.copyOfRange(w, 2, w.length)));
                return;
            case "hold":
                player(w[1]).setItemInHand(new ItemStack(Integer.parseInt(w[2])));
                return;
            case "click":
                Action action = w[2].equals("left") ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK;
                server.getPluginManager().callEvent(new PlayerInteractEvent(player(w[1]), action, block(player(w[1]).getWorld(), w, 3)));
                return;
            case "move":
                Player mover = player(w[1]);
                World world = w.length > 5 ? server.createWorld(w[5]) : server.getWorld("world");
                Entity moved = mover.isInsideVehicle() ? mover.getVehicle() : mover;
                moved.teleport(new Location(world, number(w[2]), number(w[3]), number(w[4]), 0, 0));
                return;
            case "block":
                if (w.length > 4)
                {
                    block(server.getWorld("world"), w, 1).setTypeId(Integer.parseInt(w[4]));
                }
                else
                {
                    server.print("host", "block " + w[1] + " " + w[2] + " " + w[3] + ": " + block(server.getWorld("world"), w, 1).getTypeId());
                }
                return;
            case "trip":
                Entity presser = player(w[1]).isInsideVehicle() ? player(w[1]).getVehicle() : player(w[1]);
                server.getPluginManager().callEvent(new EntityInteractEvent(presser, block(presser.getWorld(), w, 2)));
                return;
            case "dismount":
                Player rider = player(w[1]);
                if (rider.isInsideVehicle())
                {
                    // The exit event is fired and the rider is then taken off even if a listener
                    // cancelled it, unlike a Bukkit server, which keeps the rider on.
                    server.getPluginManager().callEvent(new VehicleExitEvent(rider.getVehicle(), rider));
                    rider.leaveVehicle();
                }
                return;
            case "quit":
                server.quit(player(w[1]));
                return;
            case "look":
                Player looked = player(w[1]);
                Location loc = looked.getLocation();
                Entity vehicle = looked.getVehicle();
                server.print("host", looked.getName() + " is in " + loc.getWorld().getName() + " at "
                    + loc.getX() + " " + loc.getY() + " " + loc.getZ()
                    + (vehicle == null ? " on foot" : " riding " + vehicle.getType() + " \"" + vehicle.getCustomName() + "\""));
                return;
            case "tick":
                for (int i = Integer.parseInt(w[1]); i > 0; i--)
                {
                    server.getScheduler().tick();
                }
                return;
            default:
                throw new IllegalArgumentException("unknown action");
        }
    }

    private Player player(String name)
    {
        Player player = server.getPlayer(name);
        if (player == null)
        {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static double number(String text)
    {
        return Double.parseDouble(text);
    }

    private static org.bukkit.block.Block block(World world, String[] w, int from)
    {
        return world.getBlockAt(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }
}
