/*
 * Counts a race down once a second, calling startRace or endRace at zero and announcing progress
 * to joined players.
 */
package com.solletec.racetournaments;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

class RaceTask extends BukkitRunnable {
	private boolean isStarting;
	private int count;
	private Race race;

	private void messageRacers(String message) {
		for (Player p : race.getJoined()) {
			p.sendMessage(RaceTournaments.formatMessage(message, race.getName()));
		}
	}
	
	public RaceTask(boolean start, int totalTime, Race r) {
		isStarting = start;
		count = totalTime;
		race = r;
	}

	/**
	 * count drops by one after each run; with totalTime 12, runs at 12 and 11 say nothing, 10
	 * announces, 4 asks if racers are ready, 3 to 1 count down, and 0 starts the race and cancels.
	 */
	public void run() {
		if (isStarting) {
			switch(count) {
			case 0:
				messageRacers("&aGO!!!");
				race.startRace();
				cancel();
				break;
			case 1:
				messageRacers("&a1");
				break;
			case 2:
				messageRacers("&a2");
				break;
			case 3:
				messageRacers("&a3");
				break;
			case 4:
				messageRacers("&b<race>&a racers ready?");
				break;
			default:
				if ((count % 10) == 0) {
					messageRacers("&b<race>&a starts in &b" + count + "&a seconds.");
				}
			}
		} else {
			if (count == 0) {
				race.endRace();
				cancel();
			} else if ((count % 10) == 0) {
				messageRacers("&b<race>&a ends in &b" + count + "&a seconds.");
			}
		}
		count--;
	}
}
