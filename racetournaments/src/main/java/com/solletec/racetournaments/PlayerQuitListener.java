package com.solletec.racetournaments;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuitListener implements Listener
{
    // Removes players from race queue and active players on quit
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent evt)
    {
        // Leaving on quit keeps race lists from holding a player who is offline.
        RaceTournaments.leaveRace(evt.getPlayer());
    }
}
