package com.solletec.racetournaments;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.vehicle.VehicleExitEvent;

public class VehicleExitListener implements Listener
{
    // Removes the horse and takes the player out of the race when a racing player dismounts
    @EventHandler
    public void onVehicleExit(VehicleExitEvent evt)
    {
        // Check if exiting vehicle is a horse and exiting entity is a player
        if (evt.getVehicle().getType() == EntityType.HORSE && evt.getExited() instanceof Player)
        {
            Player p = (Player)evt.getExited();
            // The check covers any player mapped to a race, including those still in the
            // countdown.
            if (RaceTournaments.getPlayerRaces().containsKey(p.getUniqueId()))
            {
                // The horse is removed before the player leaves the race, so racing horses are not
                // left behind.
                evt.getVehicle().remove();
                RaceTournaments.leaveRace(p);
            }
        }
    }
}
