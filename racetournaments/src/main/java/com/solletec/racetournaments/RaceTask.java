/*
 * Counts down once per run for one race, either to start it or to end it, sending messages along
 * the way and handing off to Race.startRace or Race.endRace at zero.
 */
package com.solletec.racetournaments;

import org.bukkit.scheduler.BukkitRunnable;

class RaceTask extends BukkitRunnable
{
    private boolean isStarting;
    private int count;
    private Race race;

    public RaceTask(boolean start, int totalTime, Race newRace)
    {
        isStarting = start;
        count = totalTime;
        race = newRace;
    }

    @Override
    public void run()
    {
        // Broadcast time left to start/end
        if (isStarting)
        {
            // Example with a total of 12: runs at 12 and 11 send nothing, 10 announces ten
            // seconds, 4 asks whether racers are ready, 3 to 1 are announced, and 0 sends GO,
            // starts the race and cancels the task.
            switch (count)
            {
                case 0:
                    race.messageRacers("&aGO!!!");
                    race.startRace();
                    this.cancel();
                    break;
                case 1:
                    race.messageRacers("&a1");
                    break;
                case 2:
                    race.messageRacers("&a2");
                    break;
                case 3:
                    race.messageRacers("&a3");
                    break;
                case 4:
                    race.messageRacers("&b<race>&a racers ready?");
                    break;
                default:
                    if (count % 10 == 0) race.messageRacers("&b<race>&a starts in &b" + count + "&a seconds.");
                    break;
            }
        }
        else
        {
            if (count == 0)
            {
                race.endRace();
                this.cancel();
            }
            else if (count % 10 == 0) race.messageRacers("&b<race>&a ends in &b" + count + "&a seconds.");
        }
        // Also runs after cancel, but a cancelled task is not run again.
        count--;
    }
}
