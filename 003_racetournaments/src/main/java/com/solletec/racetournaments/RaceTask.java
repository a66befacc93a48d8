/*
 * Counts a race down to its start or its end and messages every joined player at each nonzero
 * multiple of ten. A start countdown also calls 4, 3, 2, 1 and GO. At zero it registers a finish
 * listener, copies joined players into the racers, marks the race as racing, records the start
 * time and stops. An end countdown stops once no player is joined or the count reaches zero, then
 * clears the race flags and removes each joined player.
 */
package com.solletec.racetournaments;

import java.util.ArrayList;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.scheduler.BukkitRunnable;

class RaceTask extends BukkitRunnable {

	private boolean start;
	private int count;
	private ArrayList<Player> tempJoined;
	private Race race;

	private void messageRacers(String message) {
		for (Player p : race.getJoined()) {
			p.sendMessage(RaceTournaments.formatMessage(message, race.getName()));
		}
	}

	public RaceTask(boolean starting, int seconds, Race targetRace) {
		start = starting;
		count = seconds;
		race = targetRace;
		tempJoined = new ArrayList<Player>();
	}

	public void run() {
		// Zero is excluded so that the final run reaches the GO or finish handling below.
		if (count % 10 == 0 && count != 0) {
			if (start) {
				messageRacers("&b<race>&a starts in &b" + count + "&a seconds.");
			} else {
				messageRacers("&b<race>&a ends in &b" + count + "&a seconds.");
			}
		} else {
			if (start) {
				switch (count) {
				case 4:
					messageRacers("&b<race>&a racers ready?");
					break;
				case 3:
					messageRacers("&a3");
					break;
				case 2:
					messageRacers("&a2");
					break;
				case 1:
					messageRacers("&a1");
					break;
				case 0:
					messageRacers("&aGO!!!");
					new FinishLineListener(RaceTournaments.getInstance(), race);
					race.getWinners().clear();
					race.getRacers().addAll(race.getJoined());
					race.setStarted(false);
					race.setRacing(true);
					race.setFinished(false);
					race.setOriginalTime(System.currentTimeMillis());

					cancel();
					break;
				}
			} else if (race.getJoined().size() > 0 && count != 0) {

			} else {
				EntityInteractEvent.getHandlerList().unregister(RaceTournaments.getInstance());
				race.setStarted(false);
				race.setRacing(false);
				race.setFinished(false);
				// Race is finished.
				tempJoined.clear();
				tempJoined.addAll(race.getJoined());
				// The loop walks a copy, so any change leaveRace makes to the joined list cannot
				// disturb the iteration.
				for (Player racer : tempJoined) {
					RaceTournaments.leaveRace(racer);
					racer.sendMessage(RaceTournaments.formatMessage(RaceTournaments.getMessages().get("race-finished"), race.getName()));
				}
				cancel();
			}
		}
		// This runs even after cancel, so count always holds the value for the next run.
		count--;
	}
}
