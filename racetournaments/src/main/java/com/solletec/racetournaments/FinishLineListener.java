package com.solletec.racetournaments;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityInteractEvent;

/**
 * Created once per race start and registers itself with the plugin manager, so each started race
 * adds one more listener until endRace unregisters them.
 */
public class FinishLineListener implements Listener
{
    private int x, y, z;
    private int[] corners;
    private Race race;
    private World world;

    public FinishLineListener(RaceTournaments plugin, Race newRace)
    {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        race = newRace;
        world = race.getFinishLine().getWorld();
        // Corners are read once here, so changing the finish line after the race starts has no
        // effect on this listener.
        corners = race.getFinishLine().getCorners();
    }

    // When a racer riding an entity trips the finish line, record their time and place and remove them from the racers
    @EventHandler
    public void onTripWireDown(EntityInteractEvent event)
    {
        // Check if block is tripwire
        Block block = event.getBlock();
        // Only tripwire presses count; 132 is the tripwire block type ID this plugin also scans
        // for in RaceLine.
        if (block.getTypeId() == 132)
        {
            // Check if interacting entity is ridden by a player in the race
            Entity passenger = event.getEntity().getPassenger();
            Player p = passenger instanceof Player ? (Player)passenger : null;
            // A racer on foot is ignored because only the ridden entity's interaction is checked,
            // and the world must match the finish line's.
            if (p != null && race.getRacers().contains(p) && p.getWorld().equals(world))
            {
                x = block.getX();
                y = block.getY();
                z = block.getZ();
                // Check if block is the finish line
                if (corners[0] <= x && x <= corners[1] &&
                    corners[2] <= y && y <= corners[3] &&
                    corners[4] <= z && z <= corners[5])
                {
                    // Elapsed milliseconds since startRace, keyed by UUID, so a later finish by
                    // the same player overwrites the earlier time.
                    RaceTournaments.getPlayerTimes().put(p.getUniqueId(), (System.currentTimeMillis() - race.getStartTime()));
                    race.addWinner(p);
                    // Removing the racer stops a second tripwire press from recording them again,
                    // since the racer check above then fails.
                    race.removeRacer(p);
                    // Only the first three places are announced; later finishers are still
                    // recorded as winners.
                    switch (race.getWinners().size())
                    {
                    case 1:
                        race.messageRacers("&a" + p.getDisplayName() + " won!");
                        break;
                    case 2:
                        race.messageRacers("&a" + p.getDisplayName() + " placed 2nd!");
                        break;
                    case 3:
                        race.messageRacers("&a" + p.getDisplayName() + " placed 3rd!");
                        break;
                    }
                    // Start the end timer if no racers are left and auto-leave is enabled
                    if (race.getRacers().size() <= 0 && race.autoLeave()) race.endRaceTimer(race.getAutoLeaveTimer());
                }
            }
        }
    }
}
