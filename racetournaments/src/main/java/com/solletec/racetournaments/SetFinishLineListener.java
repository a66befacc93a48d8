package com.solletec.racetournaments;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;

/**
 * Event listener to set a region for the finish line. Left-click a block while
 * holding the "finishline-tool" item to set the first block, and right-click a
 * block to set the second one. If automatic setting is enabled, the region
 * between the blocks is set as the finish line once both blocks are chosen.
 * 
 * @see com.solletec.racetournaments.FinishLineListener
 */
class SetFinishLineListener implements Listener {

    //The item used to set the finish line
    private int finishLineTool;

    /**
     * Initialize a new listener to set the finish line
     * @param finishLineTool item ID to use to set the finish line.
     */
    public SetFinishLineListener(int finishLineTool) {
        this.finishLineTool = finishLineTool;
    }

    /**
     * Set the finish line when a player clicks a block with the "finishline-tool" item.
     * @param evt player interacted event
     */
    @EventHandler
    public void onPlayerInteractBlock(PlayerInteractEvent evt) {
        // Only block clicks count; clicking air with the tool has no clicked block and is ignored.
        if (evt.getPlayer().getItemInHand().getTypeId() == finishLineTool
                && evt.getClickedBlock() != null) {
            //Check permissions
            Player player = evt.getPlayer();
            // The race name is worked out before the permission check so the denial message can
            // name the race too.
            String raceName = "(no race)";
            if (player.hasMetadata("race")) {
                // Assumes the "race" metadata holds a String; the first value is used if more than
                // one plugin has set it.
                raceName = (String) player.getMetadata("race").get(0).value();
            } else {
                if (RaceTournaments.getDefaultRace() != null)
                    raceName = RaceTournaments.getDefaultRace().getName();
            }
            if (player.hasPermission("racetournaments.setfinish")) {
                Action action = evt.getAction();
                Location loc = evt.getClickedBlock().getLocation();

                //Left-click -- Set first block
                if (action == Action.LEFT_CLICK_BLOCK) {
                    // Cancelling stops the left-click from damaging or breaking the marked block.
                    evt.setCancelled(true);
                    // Each click replaces the stored corner, so only the latest left-click counts.
                    player.setMetadata("start-block",
                            new FixedMetadataValue(RaceTournaments.getInstance(), loc));
                    player.sendMessage(RaceTournaments.formatMessage(
                            "Block One: &b[" + loc.getBlockX() + ", " + loc.getBlockY()
                            + ", " + loc.getBlockZ() + "]", "", raceName));
                } //Right-click -- Set second block
                else if (action == Action.RIGHT_CLICK_BLOCK) {
                    // Cancelling stops the right-click from placing or using anything on the
                    // marked block.
                    evt.setCancelled(true);
                    player.setMetadata("end-block",
                            new FixedMetadataValue(RaceTournaments.getInstance(), loc));
                    player.sendMessage(RaceTournaments.formatMessage(
                            "Block Two: &b[" + loc.getBlockX() + ", " + loc.getBlockY()
                            + ", " + loc.getBlockZ() + "]", "", raceName));
                }
                // Runs on every click once both corners exist, so moving either corner later
                // resets the finish line again.
                if (RaceTournaments.getAutomaticSetFinish() && player.hasMetadata("start-block") && player.hasMetadata("end-block")) {
                    RaceTournaments.setFinishLine(player, raceName);
                }
            } else {
                player.sendMessage(RaceTournaments.formatMessage(
                        RaceTournaments.getMessages().get("no-setfinish"), player.getDisplayName(), raceName));
            }
        }
    }
}
