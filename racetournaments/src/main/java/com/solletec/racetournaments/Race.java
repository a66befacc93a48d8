/*
 * Holds one race's settings and live state and moves it through a cycle: players join, a RaceTask
 * countdown starts the race, a FinishLineListener records finishers, and an end countdown sends
 * everyone out. The flags mark the phase: isStarted while the start countdown runs, isRacing once
 * startRace has run, isFinished while the end countdown runs, and endRace clears all three. The
 * joined, racers and winners lists are shared with the listeners and the main plugin class through
 * the getters. Every setter and toggle writes the whole race back to the races config at once.
 */
package com.solletec.racetournaments;

import java.util.ArrayList;
import java.util.Arrays;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityInteractEvent;

public class Race
{
    private String key;
    private String name;
    private boolean autoStart, autoLeave, freeHorse, isStarted, isRacing, isFinished;
    private int minPlayers, maxPlayers, autoStartTimer, autoLeaveTimer;
    private long startTime;
    private Location spawn;
    private RaceLine startLine, finishLine;
    /**
     * joined holds everyone in the race's session; racers is filled from joined when the race
     * begins and shrinks as players finish; winners keeps finishing order, so its size gives each
     * finisher's place.
     */
    private ArrayList<Player> joined, racers, winners;
    /**
     * Only one task is kept, and starting either countdown cancels the previous one, so a start
     * and an end countdown never run together.
     */
    private RaceTask raceTask;
    /**
     * Created in startRace, which registers it, and unregistered in endRace.
     */
    private FinishLineListener finishLineListener;

    public Race(String key, String name, boolean freeHorse, int minPlayers, int maxPlayers, boolean autoStart, boolean autoLeave, int autoStartTimer, int autoLeaveTimer, Location spawn, RaceLine startLine, RaceLine finishLine)
    {
        this.key = key;
        this.name = name;
        this.freeHorse = freeHorse;
        this.minPlayers = minPlayers;
        this.maxPlayers = maxPlayers;
        this.autoStart = autoStart;
        this.autoLeave = autoLeave;
        this.autoStartTimer = autoStartTimer;
        this.autoLeaveTimer = autoLeaveTimer;
        this.spawn = spawn;
        this.startLine = startLine;
        this.finishLine = finishLine;
        isStarted = false;
        isRacing = false;
        isFinished = false;
        joined = new ArrayList<Player>();
        racers = new ArrayList<Player>();
        winners = new ArrayList<Player>();
    }

    // Saves race's variables to the races config
    public void saveRace()
    {
        // Writes into the section named by key in the fourth custom config, so that section must
        // already exist; the file is saved only once, after every field is set.
        ConfigurationSection raceSection = RaceTournaments.getCustomConfigs()[3].getConfig().getConfigurationSection(key);
        raceSection.set("name", name);
        raceSection.set("free-horse", freeHorse);
        raceSection.set("min-players", minPlayers);
        raceSection.set("max-players", maxPlayers);
        raceSection.set("auto-start", autoStart);
        raceSection.set("auto-leave", autoLeave);
        raceSection.set("auto-start-timer", autoStartTimer);
        raceSection.set("auto-leave-timer", autoLeaveTimer);
        // When spawn is absent the whole spawn path is set to null, which removes it from the
        // section; the start and finish lines below follow the same pattern.
        if (spawn != null)
        {
            raceSection.set("spawn.world", spawn.getWorld().getName());
            raceSection.set("spawn.x", spawn.getX());
            raceSection.set("spawn.y", spawn.getY());
            raceSection.set("spawn.z", spawn.getZ());
            raceSection.set("spawn.yaw", spawn.getYaw());
            raceSection.set("spawn.pitch", spawn.getPitch());
        }
        else raceSection.set("spawn", null);
        if (startLine != null)
        {
            raceSection.set("start-line.world", startLine.getWorld().getName());
            // Corners are stored as text in Arrays.toString form, for example [0, 2, 64, 64, 10,
            // 10].
            raceSection.set("start-line.corners", Arrays.toString(startLine.getCorners()));
        }
        else raceSection.set("start-line", null);
        if (finishLine != null)
        {
            raceSection.set("finish-line.world", finishLine.getWorld().getName());
            raceSection.set("finish-line.corners", Arrays.toString(finishLine.getCorners()));
        }
        else raceSection.set("finish-line", null);
        RaceTournaments.getCustomConfigs()[3].saveConfig();
    }

    // Sends chat message to all joined players
    public void messageRacers(String message)
    {
        // Goes to every joined player, including those who have already finished, not only those
        // still in racers.
        for (Player p : joined)
        {
            p.sendMessage(RaceTournaments.formatMessage(message, name));
        }
    }

    public boolean isStarted()
    {
        return isStarted;
    }

    public boolean isRacing()
    {
        return isRacing;
    }

    public boolean isFinished()
    {
        return isFinished;
    }

    /**
     * These list getters return the race's own lists, so callers that change them change the race.
     */
    public ArrayList<Player> getJoined()
    {
        return joined;
    }

    public ArrayList<Player> getRacers()
    {
        return racers;
    }

    public ArrayList<Player> getWinners()
    {
        return winners;
    }

    public RaceTask getRaceTask()
    {
        return raceTask;
    }

    /**
     * Set from System.currentTimeMillis in startRace; finish times are measured in milliseconds
     * from it.
     */
    public long getStartTime()
    {
        return startTime;
    }

    public void joinRace(Player racer)
    {
        joined.add(racer);
        // The countdown starts only when auto-start is on, no start countdown is running and both
        // lines are set. Example with minPlayers 2: the first join gives size 1 and nothing
        // happens, the second gives size 2 and the timer starts, and a third join during the
        // countdown is ignored because isStarted is true.
        if (autoStart && !isStarted && startLine != null && finishLine != null && joined.size() >= minPlayers) startRaceTimer(autoStartTimer);
    }

    public void removeJoined(Player player)
    {
        joined.remove(player);
    }

    public void removeRacer(Player racer)
    {
        racers.remove(racer);
    }

    public void addWinner(Player winner)
    {
        winners.add(winner);
    }

    // Starts a race task that starts the race with the specified time in seconds
    public void startRaceTimer(int countdown)
    {
        if (raceTask != null) raceTask.cancel();
        isStarted = true;
        isRacing = false;
        isFinished = false;
        raceTask = new RaceTask(true, countdown, this);
        // Runs at once and then every 20 server ticks, and RaceTask lowers its count by one per
        // run.
        raceTask.runTaskTimer(RaceTournaments.getInstance(), 0, 20);
    }

    // Starts a race task that ends the race with the specified time in seconds
    public void endRaceTimer(int countdown)
    {
        if (raceTask != null) raceTask.cancel();
        isStarted = false;
        isRacing = false;
        isFinished = true;
        raceTask = new RaceTask(false, countdown, this);
        raceTask.runTaskTimer(RaceTournaments.getInstance(), 0, 20);
    }

    public void startRace()
    {
        // The listener registers itself for events in its constructor, so finish-line hits are
        // only seen from here until endRace.
        finishLineListener = new FinishLineListener(RaceTournaments.getInstance(), this);
        winners.clear();
        // Everyone who joined before the countdown ended becomes a racer.
        racers.addAll(joined);
        isStarted = false;
        isRacing = true;
        isFinished = false;
        // Sets every block of the start line to type id 0, which endRace reverses with the
        // configured start line block.
        startLine.setBlocks(0);
        // Taken last, after the start line is changed, so race time counts from the moment the
        // line is opened.
        startTime = System.currentTimeMillis();
    }

    public void endRace()
    {
        // Only this race's own finish listener is unregistered; other races keep theirs.
        EntityInteractEvent.getHandlerList().unregister(finishLineListener);
        // All flags go false, so isStarted no longer blocks a later join from triggering
        // auto-start.
        isStarted = false;
        isRacing = false;
        isFinished = false;
        // Iterate over a copy to prevent concurrent modification exception
        ArrayList<Player> tempJoined = new ArrayList<Player>();
        tempJoined.addAll(joined);
        for (Player p : tempJoined)
        {
            RaceTournaments.leaveRace(p);
            // Sent directly after leaveRace, so it still reaches each player even though they are
            // no longer in joined.
            p.sendMessage(RaceTournaments.formatMessage(RaceTournaments.getMessages().get("race-finished"), name));
        }
        // The start line barrier, if the race has one, is restored only after every joined player
        // has left.
        if (startLine != null) startLine.setBlocks(RaceTournaments.getStartLineBlock());
    }

    public String getKey()
    {
        return key;
    }

    public String getName()
    {
        return name;
    }

    public boolean freeHorse()
    {
        return freeHorse;
    }

    public int getMinPlayers()
    {
        return minPlayers;
    }

    public int getMaxPlayers()
    {
        return maxPlayers;
    }

    public boolean autoStart()
    {
        return autoStart;
    }

    public boolean autoLeave()
    {
        return autoLeave;
    }

    public int getAutoStartTimer()
    {
        return autoStartTimer;
    }

    public int getAutoLeaveTimer()
    {
        return autoLeaveTimer;
    }

    public Location getSpawn()
    {
        return spawn;
    }

    public RaceLine getStartLine()
    {
        return startLine;
    }

    public RaceLine getFinishLine()
    {
        return finishLine;
    }

    /**
     * Each setter, clear and toggle below changes one field and then saves the whole race through
     * saveRace.
     */
    public void setAutoStartTimer(int time)
    {
        autoStartTimer = time;
        saveRace();
    }

    public void setAutoLeaveTimer(int time)
    {
        autoLeaveTimer = time;
        saveRace();
    }

    public void setMinPlayers(int quantity)
    {
        minPlayers = quantity;
        saveRace();
    }

    public void setMaxPlayers(int quantity)
    {
        maxPlayers = quantity;
        saveRace();
    }

    public void setSpawn(Location loc)
    {
        spawn = loc;
        saveRace();
    }

    public void setStartLine(RaceLine newStartLine)
    {
        startLine = newStartLine;
        saveRace();
    }

    public void setFinishLine(RaceLine newFinishLine)
    {
        finishLine = newFinishLine;
        saveRace();
    }

    public void clearSpawn()
    {
        spawn = null;
        saveRace();
    }

    public void clearStartLine()
    {
        startLine = null;
        saveRace();
    }

    public void clearFinishLine()
    {
        finishLine = null;
        saveRace();
    }

    public void toggleFreeHorse()
    {
        freeHorse = !freeHorse;
        saveRace();
    }

    public void toggleAutoStart()
    {
        autoStart = !autoStart;
        saveRace();
    }

    public void toggleAutoLeave()
    {
        autoLeave = !autoLeave;
        saveRace();
    }
}
