/*
 * Holds one race's settings and live state, and drives its life cycle: joinRace can launch a
 * countdown through startRaceTimer, the RaceTask it schedules calls startRace at zero, and
 * endRaceTimer schedules a second RaceTask that calls endRace. The three player lists are shared
 * by reference with the listener and task, which read and change them through the getters. Each
 * setter writes every setting back through saveRace at once.
 */
package com.solletec.racetournaments;

import java.util.ArrayList;
import java.util.Arrays;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityInteractEvent;

public class Race {
	/**
	 * isStarted is true only while a start countdown runs, isRacing from startRace until
	 * endRaceTimer or endRace, and isFinished while an end countdown runs; endRace clears all
	 * three.
	 */
	private boolean isStarted;
	private boolean isRacing;
	private boolean isFinished;
	private boolean freeHorse;
	private boolean autoStart;
	private boolean autoLeave;
	private int minPlayers;
	private int maxPlayers;
	private int autoStartTimer;
	private int autoLeaveTimer;
	private long startTime;
	/**
	 * joined holds everyone signed up; racers is filled from joined at startRace and shrinks as
	 * each player crosses the finish; winners keeps finish order, so index 0 is first place.
	 */
	private ArrayList<Player> joined;
	private ArrayList<Player> racers;
	private ArrayList<Player> winners;
	private Location spawn;
	private RaceLine startLine;
	private RaceLine finishLine;
	private RaceTask raceTask;
	private FinishLineListener finishLineListener;
	private String key;
	private String name;
	
	public Race(String key, String name, boolean freeHorse, int minPlayers, int maxPlayers, boolean autoStart, boolean autoLeave, int autoStartTimer, int autoLeaveTimer, Location spawn, RaceLine startLine, RaceLine finishLine) {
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
	
	/**
	 * Writes every setting into the section named by key in the fourth custom config, then saves
	 * that file; the section must already exist, since its set methods are called directly. Line
	 * corners are stored as one string, e.g. "[1, 5, 64, 66, -3, 3]".
	 */
	public void saveRace() {
		ConfigurationSection raceSection = RaceTournaments.getCustomConfigs()[3].getConfig().getConfigurationSection(key);
		raceSection.set("name", name);
		raceSection.set("free-horse", freeHorse);
		raceSection.set("min-players", minPlayers);
		raceSection.set("max-players", maxPlayers);
		raceSection.set("auto-start", autoStart);
		raceSection.set("auto-leave", autoLeave);
		raceSection.set("auto-start-timer", autoStartTimer);
		raceSection.set("auto-leave-timer", autoLeaveTimer);
		if (spawn != null) {
			raceSection.set("spawn.world", spawn.getWorld().getName());
			raceSection.set("spawn.x", spawn.getX());
			raceSection.set("spawn.y", spawn.getY());
			raceSection.set("spawn.z", spawn.getZ());
			raceSection.set("spawn.yaw", spawn.getYaw());
			raceSection.set("spawn.pitch", spawn.getPitch());
		} else {
			// Setting null removes the whole spawn subsection, so a cleared spawn leaves no stale
			// coordinates.
			raceSection.set("spawn", null);
		}
		if (startLine != null) {
			raceSection.set("start-line.world", startLine.getWorld().getName());
			raceSection.set("start-line.corners", Arrays.toString(startLine.getCorners()));
		} else {
			raceSection.set("start-line", null);
		}
		if (finishLine != null) {
			raceSection.set("finish-line.world", finishLine.getWorld().getName());
			raceSection.set("finish-line.corners", Arrays.toString(finishLine.getCorners()));
		} else {
			raceSection.set("finish-line", null);
		}
		RaceTournaments.getCustomConfigs()[3].saveConfig();
	}
	
	public boolean isStarted() {
		return isStarted;
	}
	
	public boolean isRacing() {
		return isRacing;
	}
	
	public boolean isFinished() {
		return isFinished;
	}
	
	public ArrayList<Player> getJoined() {
		return joined;
	}
	
	public ArrayList<Player> getRacers() {
		return racers;
	}
	
	public ArrayList<Player> getWinners() {
		return winners;
	}
	
	public RaceTask getRaceTask() {
		return raceTask;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public void joinRace(Player racer) {
		joined.add(racer);
		// With minPlayers 2 and autoStartTimer 30, the second join starts a 30-second countdown;
		// the isStarted check keeps later joins from restarting it, and maxPlayers is not
		// consulted here.
		if (autoStart && (! isStarted) && (startLine != null) && (finishLine != null) && (joined.size() >= minPlayers)) {
			startRaceTimer(autoStartTimer);
		}
	}
	
	public void removeJoined(Player player) {
		joined.remove(player);
	}
	
	public void removeRacer(Player racer) {
		racers.remove(racer);
	}
	
	public void addWinner(Player winner) {
		winners.add(winner);
	}
	
	/**
	 * Cancelling any running task first keeps only one countdown ticking; the new task runs at
	 * once and then every 20 ticks, one second at the normal server rate.
	 */
	public void startRaceTimer(int countdown) {
		if (raceTask != null) {
			raceTask.cancel();
		}
		isStarted = true;
		isRacing = false;
		isFinished = false;
		raceTask = new RaceTask(true, countdown, this);
		raceTask.runTaskTimer(RaceTournaments.getInstance(), 0L, 20L);
	}
	
	/**
	 * Replaces any current task, including a start countdown, with an end countdown that calls
	 * endRace when it reaches zero.
	 */
	public void endRaceTimer(int countdown) {
		if (raceTask != null) {
			raceTask.cancel();
		}
		isStarted = false;
		isRacing = false;
		isFinished = true;
		raceTask = new RaceTask(false, countdown, this);
		raceTask.runTaskTimer(RaceTournaments.getInstance(), 0L, 20L);
	}
	
	public void startRace() {
		// A fresh listener registers on every start and is kept, so endRace unregisters it alone.
		finishLineListener = new FinishLineListener(RaceTournaments.getInstance(), this);
		// winners is cleared and racers refilled from the current joined list, so the finish order
		// starts fresh each run.
		winners.clear();
		racers.addAll(joined);
		isStarted = false;
		isRacing = true;
		isFinished = false;
		// setBlocks gets 0 here, and endRace sets the line back to getStartLineBlock().
		startLine.setBlocks(0);
		// Finish times are measured from this moment by the finish listener.
		startTime = System.currentTimeMillis();
	}
	
	public void endRace() {
		// Only this race's own finish listener is dropped; other races still running keep theirs.
		EntityInteractEvent.getHandlerList().unregister(finishLineListener);
		isStarted = false;
		isRacing = false;
		isFinished = false;
		// A copy is iterated so joined can change during the leaveRace calls without breaking the
		// loop.
		ArrayList<Player> tempJoined = new ArrayList<Player>();
		tempJoined.addAll(joined);
		for (Player p : tempJoined) {
			RaceTournaments.leaveRace(p);
			p.sendMessage(RaceTournaments.formatMessage(RaceTournaments.getMessages().get("race-finished"), name));
		}
		if (startLine != null) startLine.setBlocks(RaceTournaments.getStartLineBlock());
	}
	
	public String getKey() {
		return key;
	}
	
	public String getName() {
		return name;
	}
			
	public boolean freeHorse() {
		return freeHorse;
	}
	
	public int getMinPlayers() {
		return minPlayers;
	}
	
	public int getMaxPlayers() {
		return maxPlayers;
	}
	
	public boolean autoStart() {
		return autoStart;
	}
	
	public boolean autoLeave() {
		return autoLeave;
	}
	
	public int getAutoStartTimer() {
		return autoStartTimer;
	}
	
	public int getAutoLeaveTimer() {
		return autoLeaveTimer;
	}
	
	public Location getSpawn() {
		return spawn;
	}
	
	public RaceLine getStartLine() {
		return startLine;
	}
	
	public RaceLine getFinishLine() {
		return finishLine;
	}
	
	/**
	 * Every setter and toggle saves at once, so each change costs a config write.
	 */
	public void setAutoStartTimer(int time) {
		autoStartTimer = time;
		saveRace();
	}
	
	public void setAutoLeaveTimer(int time) {
		autoLeaveTimer = time;
		saveRace();
	}
	
	public void setMinPlayers(int quantity) {
		minPlayers = quantity;
		saveRace();
	}
	
	public void setMaxPlayers(int quantity) {
		maxPlayers = quantity;
		saveRace();
	}
	
	public void setSpawn(Location loc) {
		spawn = loc;
		saveRace();
	}
	
	public void setStartLine(RaceLine newStartLine) {
		startLine = newStartLine;
		saveRace();
	}
	
	public void setFinishLine(RaceLine newFinishLine) {
		finishLine = newFinishLine;
		saveRace();
	}
	
	public void clearSpawn() {
		spawn = null;
		saveRace();
	}
	
	public void clearStartLine() {
		startLine = null;
		saveRace();
	}
	
	public void clearFinishLine() {
		finishLine = null;
		saveRace();
	}
	
	public void toggleFreeHorse() {
		freeHorse = ! freeHorse;
		saveRace();
	}
	
	public void toggleAutoStart() {
		autoStart = ! autoStart;
		saveRace();
	}
	
	public void toggleAutoLeave() {
		autoLeave = ! autoLeave;
		saveRace();
	}
}
