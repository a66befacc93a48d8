package com.solletec.racetournaments;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityInteractEvent;

public class FinishLineListener implements Listener {
	private int x;
	private int y;
	private int z;
	private int[] corners;
	private Race race;
	private World world;
	
	private void messageRacers(String message) {
		for (Player p : race.getJoined()) {
			p.sendMessage(RaceTournaments.formatMessage(message, race.getName()));
		}
	}
	
	public FinishLineListener(RaceTournaments plugin, Race r) {
		plugin.getServer().getPluginManager().registerEvents(this, plugin);
		race = r;
		world = race.getFinishLine().getWorld();
		corners = race.getFinishLine().getCorners();
	}
	
	@SuppressWarnings("deprecation")
	@EventHandler
	public void onTripWireDown(EntityInteractEvent event) {
		Block block = event.getBlock();
		//if it is a tripwire
		if (block.getTypeId() == 132) {
			// Only the rider counts: a player on foot, or a mount without a player on it, yields
			// null here, so the racer must be mounted to finish.
			Entity passenger = event.getEntity().getPassenger();
			Player p = passenger instanceof Player ? (Player)passenger : null;
			//if this is a racer that crossed the finish line
			if ((p != null) && (race.getRacers().contains(p)) && p.getWorld().equals(world)) {
				x = block.getX();
				y = block.getY();
				z = block.getZ();
				//if trip wire was pressed within the finish line boundaries
				if (((corners[0] <= x) && (x <= corners[1])) && ((corners[2] <= y) && (y <= corners[3])) && ((corners[4] <= z) && (z <= corners[5]))) {
					// Elapsed milliseconds since the race began; a later finish for the same
					// player overwrites the stored time.
					RaceTournaments.getPlayerTimes().put(p.getUniqueId(), System.currentTimeMillis() - race.getStartTime());
					race.addWinner(p);
					// Removing the racer first means a second trigger by the same rider fails the
					// racer check and cannot place twice.
					race.removeRacer(p);
					// Only the first three places are announced; later finishers are recorded
					// silently.
					switch (race.getWinners().size()) {
					case 1:
						messageRacers("&a" + p.getDisplayName() + " won!");
						break;
					case 2:
						messageRacers("&a" + p.getDisplayName() + " placed 2nd!");
						break;
					case 3:
						messageRacers("&a" + p.getDisplayName() + " placed 3rd!");
						break;
					default:
					}
					// When the last racer crosses, the race winds down on the auto-leave
					// countdown; without auto-leave it stays open.
					if ((race.getRacers().size() <= 0) && (race.autoLeave())) {
						race.endRaceTimer(race.getAutoLeaveTimer());
					}
				}
			}
		}
	}
}
