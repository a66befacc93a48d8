/*
 * Broadcasts a race countdown, one step per run call: an intro line, then 3, 2 and 1, then GO, at
 * which point it creates a FinishLineListener for the race and cancels itself. The count field
 * carries the step from one run to the next, so the timing between messages depends on how the
 * task is scheduled.
 */
package com.solletec.racetournaments;

import org.bukkit.scheduler.BukkitRunnable;

//A 5-step countdown runnable that starts the race.
class StartRaceTask extends BukkitRunnable {

    /**
     * Selects the message for each run and is incremented after every run, the cancelling one
     * included.
     */
    private int count = 0;
    private Race race;

    public StartRaceTask(Race race) {
        this.race = race;
    }

    @Override
    public void run() {
        switch (count) {
            case 0: {
                RaceTournaments.getInstance().getServer().broadcastMessage(
                        RaceTournaments.formatMessage("Race:&b " + race.getName() + "&9 starts in...", "(No Player)", race.getName()));
            }
            break;
            case 1: {
                RaceTournaments.getInstance().getServer().broadcastMessage(
                        RaceTournaments.formatMessage("3", "(No Player)", race.getName()));
            }
            break;
            case 2: {
                RaceTournaments.getInstance().getServer().broadcastMessage(
                        RaceTournaments.formatMessage("2", "(No Player)", race.getName()));
            }
            break;
            case 3: {
                RaceTournaments.getInstance().getServer().broadcastMessage(
                        RaceTournaments.formatMessage("1", "(No Player)", race.getName()));
            }
            break;
            case 4: {
                RaceTournaments.getInstance().getServer().broadcastMessage(
                        RaceTournaments.formatMessage("&aGO!!!", "(No Player)", race.getName()));
                new FinishLineListener(RaceTournaments.getInstance(), race);
            }
            // Case 4 has no break, so the GO run falls through here and cancels at once.
            default: {
                this.cancel();
            }
            break;
        }
        count++;
    }
}
