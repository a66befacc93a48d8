/*
 * Lets an admin holding the configured tool mark two corner blocks for a race line: a left click
 * stores the first as player metadata, a right click the second, and each is echoed back in chat.
 */
package com.solletec.racetournaments;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.metadata.FixedMetadataValue;

public class SetRaceLineListener implements Listener
{
    /**
     * Item type id compared against the held item on every interaction.
     */
    private int raceLineTool;

    public SetRaceLineListener(int toolId)
    {
        raceLineTool = toolId;
    }

    // Sets two blocks of a cube for racing line corners
    @EventHandler
    public void onPlayerInteractBlock(PlayerInteractEvent evt)
    {
        // Checking the clicked block filters out clicks on air, which have no block.
        if (evt.getPlayer().getItemInHand().getTypeId() == raceLineTool && evt.getClickedBlock() != null)
        {
            Action action = evt.getAction();
            if (action != Action.LEFT_CLICK_BLOCK && action != Action.RIGHT_CLICK_BLOCK) return;

            Player p = evt.getPlayer();
            // Players without the permission leave the event uncancelled, so their click acts as
            // normal.
            if (!p.hasPermission("racetournaments.admin")) return;

            Location loc = evt.getClickedBlock().getLocation();

            if (action == Action.LEFT_CLICK_BLOCK)
            {
                // Cancelling keeps the click from also acting on the block, and a later click with
                // the same button replaces the stored location.
                evt.setCancelled(true);
                p.setMetadata("start-block", new FixedMetadataValue(RaceTournaments.getInstance(), loc));
                p.sendMessage(RaceTournaments.formatMessage("Block One: &b[" + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ() + "]", ""));
            }
            else if (action == Action.RIGHT_CLICK_BLOCK)
            {
                evt.setCancelled(true);
                p.setMetadata("end-block", new FixedMetadataValue(RaceTournaments.getInstance(), loc));
                p.sendMessage(RaceTournaments.formatMessage("Block Two: &b[" + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ() + "]", ""));
            }
        }
    }
}
