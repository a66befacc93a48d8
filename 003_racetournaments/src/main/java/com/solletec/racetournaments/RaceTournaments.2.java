/*
 * A Bukkit plugin that handles the /rt command for horse races. When it loads it reads config.yml,
 * messages.yml and races.yml into static fields and rebuilds the in-memory list of races. Each
 * subcommand goes to a static handler. The handler checks a permission, works out which race is
 * meant, acts on a Race object and replies with a message template filled in by formatMessage.
 * State for each player is kept in player metadata ("race", "original-loc", "race-time",
 * "start-block", "end-block"). loadPlugin must run before any handler, because the handlers read
 * the maps and arrays it fills.
 */
package com.solletec.racetournaments;

import java.util.ArrayList;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Every field and command handler is static, so each handler sees whatever the most recent
 * loadPlugin left. A reload refills the same static fields instead of creating a new object graph.
 */
public class RaceTournaments extends JavaPlugin
{
	// Custom config file names.
	private static final String[] configFileNames = { "config.yml", "messages.yml", "races.yml" };
	
	/**
	 * Read from the "auto-set-finish" key of config.yml on each load and exposed only through
	 * getautoSetFinish.
	 */
	private static boolean autoSetFinish;
	/**
	 * Read from "finish-line-tool" in config.yml and handed to the SetFinishLineListener
	 * constructor, so a change takes effect only after a reload re-registers that listener.
	 */
	private static int finishLineTool;
	/**
	 * Holds every race loaded from races.yml or created since. A reload clears it in place rather
	 * than replacing it, and findRace searches it one by one.
	 */
	private static ArrayList<Race> races;
	
	// Getter methods for custom plugin variables.
	public static boolean getautoSetFinish()
    {
    	// Holds the value from the last load and is false before the first one.
    	return autoSetFinish;
    }
	/**
	 * Returns the shared array itself, so callers index it with the same 0/1/2 layout as
	 * configFileNames.
	 */
	public static ConfigAccessor[] getCustomConfigs() { return customConfigs; }
	/**
	 * Math.random() is in [0, 1), so multiplying by the length and truncating gives an index from
	 * 0 to length - 1, which can never go past the array.
	 */
	public static HorseModifier.HorseVariant getRandomColor() { return horseColors[(int) (Math.random() * horseColors.length)]; }
	/**
	 * Rebuilds a Location from world, x, y, z, yaw and pitch stored under a section path of one of
	 * the three configs. Any failure returns null instead of throwing.
	 */
	public static Location loadLocation (int configNumber, String path) 
	{
		try 
		{
			// When the path is absent the section is null and the next read throws. That exception
			// is caught below, so a race saved without a spawn loads with a null spawn.
			ConfigurationSection loc = customConfigs[configNumber].getConfig().getConfigurationSection(path);
			
			// A missing world name falls back to an empty string. No world is found for it, so the
			// check below turns that into a null result as well.
			World w = Bukkit.getWorld(loc.getString("world", ""));
			double x = loc.getDouble("x"), y = loc.getDouble("y"), z = loc.getDouble("z");
			float yaw = (float) loc.getDouble("yaw"), pitch = (float) loc.getDouble("pitch");
			
			// Checked after the coordinates are read, so any failure, from a missing section or
			// from an unknown world, ends in the same catch block.
			if (w == null) { throw new IllegalStateException("World was not found.");}
			
			return new Location(w, x, y, z, yaw, pitch);
		} catch (Exception ex) {}
		
		// Reached only through the catch block.
		return null;
	}
	
	public static Map<String, Object> getMessages() { return messages; }
	public static Race getDefaultRace() { return defaultRace; }
	
	// Race Methods.
	public static Race findRace(String raceName)
	{
		for (Race r : races)
		{
			if (r.getName().equalsIgnoreCase(raceName)) { return r; }
		}
		
		return null;
	}
	
	// Main Plugin Variables.
	private static HorseModifier.HorseVariant[] horseColors;
	/**
	 * Filled by loadPlugin in the order of configFileNames. Index 2 (races.yml) is also written
	 * back by createRace, deleteRace and setDefaultRace.
	 */
	private static ConfigAccessor[] customConfigs;
	/**
	 * Scratch list that displayHelp rebuilds on every call from the help lines the sender may see.
	 * It is shared by all callers.
	 */
	private static ArrayList<String> customHelp;
	/**
	 * Each key is a permission node written with dashes for dots, and its value is the help line
	 * shown to holders of that permission. setHelp, clearHelp and toggleHelp use the same layout.
	 */
	private static Map<String, Object> help;
	private static Map<String, Object> setHelp;
	private static Map<String, Object> clearHelp;
	private static Map<String, Object> toggleHelp;
	/**
	 * Message templates keyed by id from the "messages" section. Values are cast to String where
	 * they are used and may contain "<race>" and '&' colour codes.
	 */
	private static Map<String, Object> messages;
	/**
	 * Set only at the end of loadPlugin, so it stays null while the first load is running.
	 */
	private static RaceTournaments instance;
	/**
	 * Used when no race name is given and the sender is not in a race. Persisted as the race's key
	 * under "default" in races.yml, and "(none)" is written there when it is deleted.
	 */
	private static Race defaultRace;
	/**
	 * Empty when "use-prefix" is false, so formatMessage then adds nothing in front of the
	 * message.
	 */
	private static String chatPrefix;
	
	// Main Plugin Method Stuff.
	public static RaceTournaments getInstance() { return instance; }
	/**
	 * Puts the prefix in front, replaces every "<race>" with raceName, then turns '&' codes into
	 * colours. With prefix "&9[RT] ", message "Joined <race>" and raceName "Cup", the result is
	 * the colour-coded "[RT] Joined Cup".
	 */
	public static String formatMessage (String message, String raceName)
	{
		// A template left empty in messages.yml comes back empty, without the prefix, so it adds
		// no visible text.
		if (message.equals("")) { return ""; }
		
		return ChatColor.translateAlternateColorCodes('&', chatPrefix + message.replace("<race>", raceName));
	}
	
	// Chat Methods.
	public static void displayHelp (CommandSender sender, int page)
	{
		// The permission is checked before the list is built, so a sender without it never sees a
		// page count.
		if (!sender.hasPermission("racetournaments.help")) { sender.sendMessage(formatMessage((String) messages.get("no-help"), "")); return; }
		
		if (customHelp == null) { customHelp = new ArrayList<String>(); }
		else { customHelp.clear(); }
		
		// A key such as "racetournaments-create" is checked as "racetournaments.create". Only
		// lines for held permissions are collected, so page counts differ from sender to sender.
		for (String permKey : help.keySet()) { if (sender.hasPermission(permKey.replace("-", "."))) { customHelp.add((String) help.get(permKey)); } }
		
		// Eight lines per page, rounded up. With 19 lines, 19 / 8 = 2 and the remainder 3 adds one
		// more page, giving 3 pages.
		int maxPages = customHelp.size() / 8;
		if (customHelp.size() % 8 > 0) { maxPages++; }
		// This also rejects every page when the sender holds no help entries, because maxPages is
		// then 0.
		if (page <= 0 || page > maxPages) { sender.sendMessage(formatMessage("Invalid page number.", "")); return; }
		
		// page becomes the end index, which is exclusive. For page 3 it is 24, so i runs from 16
		// to 23, and with 19 lines only 16 to 18 are printed.
		page *= 8;
		for (int i = page - 8; i < page; i++)
		{
			// The first index of a page is always a multiple of 8, so the blank line and header
			// are sent exactly once, and page / 8 gives back the page number.
			if (i % 8 == 0) { sender.sendMessage(""); sender.sendMessage(formatMessage("&aHelp Page " + (page / 8) + ": ", "")); }
			if (i < customHelp.size()) { sender.sendMessage(formatMessage(customHelp.get(i), "")); }
		}
	}
	public static void displaySetHelp (CommandSender sender)
	{
		// The set, clear and toggle help screens are not paged: each sends a blank line, a header
		// and every line whose permission the sender holds.
		if (!sender.hasPermission("racetournaments.set.help")) { sender.sendMessage(formatMessage((String) messages.get("no-set-help"), "")); return; }
		
		sender.sendMessage("");
		sender.sendMessage(formatMessage("&aSet Commands:", ""));
		for (String permKey : setHelp.keySet()) { if (sender.hasPermission(permKey.replace("-", "."))) { sender.sendMessage(formatMessage((String) setHelp.get(permKey), "")); } }
	}
	public static void displayClearHelp (CommandSender sender)
	{
		if (!sender.hasPermission("racetournaments.clear.help")) { sender.sendMessage(formatMessage((String) messages.get("no-clear-help"), "")); return; }
		
		sender.sendMessage("");
		sender.sendMessage(formatMessage("&aClear Commands:", ""));
		for (String permKey : clearHelp.keySet()) { if (sender.hasPermission(permKey.replace("-", "."))) { sender.sendMessage(formatMessage((String) clearHelp.get(permKey), "")); } }
	}
	public static void displayToggleHelp (CommandSender sender)
	{
		if (!sender.hasPermission("racetournaments.toggle.help")) { sender.sendMessage(formatMessage((String) messages.get("no-toggle-help"), "")); return; }
		
		sender.sendMessage("");
		sender.sendMessage(formatMessage("&aToggle Commands:", ""));
		for (String permKey : toggleHelp.keySet()) { if (sender.hasPermission(permKey.replace("-", "."))) { sender.sendMessage(formatMessage((String) toggleHelp.get(permKey), "")); } }
	}
	
	// Command Methods.
	public static void displayStats (CommandSender sender)
	{
		// The permission check comes before the player check, so the console without permission
		// gets the permission message rather than the player-only one.
		if (!sender.hasPermission("racetournaments.stats")) { sender.sendMessage(formatMessage((String) messages.get("no-stats"), "")); return; }
		if (!(sender instanceof Player)) { sender.sendMessage(formatMessage((String) messages.get("player-only-command"), "")); return; }
		
		String raceName = "(no race)";
		Player p = (Player) sender;
		// The "race" metadata holds the race's name as a string, written by joinRace.
		if (p.hasMetadata("race")) { raceName = p.getMetadata("race").get(0).asString(); }
		
		boolean joined = false;
		Race r = findRace(raceName);
		// Reports whether the player is in the race's joined list, which is a separate question
		// from whether the metadata exists.
		if (r != null && r.getJoined().contains(p)) { joined = true; }
		
		float raceTime = 0;
		// race-time is stored as milliseconds: 12345 becomes 12.345 seconds. Without it, 0.0s is
		// shown.
		if (p.hasMetadata("race-time")) { raceTime = p.getMetadata("race-time").get(0).asLong() / 1000.0f; }
		
		p.sendMessage("");
		p.sendMessage(formatMessage("&aPlayer Stats: ", ""));
		p.sendMessage("");
		p.sendMessage(formatMessage("&bCurrent Race:&7 <race>", raceName));
		p.sendMessage(formatMessage("&bJoined:&7 " + joined, ""));
		p.sendMessage("");
		p.sendMessage(formatMessage("&bLast Race Time:&7 " + raceTime + "s", ""));
	}
	
	public static void createRace (CommandSender sender, String raceName)
	{
		if (!sender.hasPermission("racetournaments.create")) { sender.sendMessage(formatMessage((String) messages.get("no-create"), "")); return; }
		// Race names come from the joined command arguments, so an empty string here means no name
		// was typed.
		if (raceName.equals("")) { sender.sendMessage(formatMessage("&bRace Name&9 Required.", "")); return; }
		if (findRace(raceName) != null) { sender.sendMessage(formatMessage((String) messages.get("race-already-exists"), raceName)); return; }

		Race r;
		// The first race created becomes the default, with fixed starting settings, and its key is
		// saved at once. Every later race copies the default race's auto-start, free-horse,
		// player-limit and timer settings instead.
		if (defaultRace == null) { r = new Race(raceName, false, false, 3, 10, 0, null, null, null); defaultRace = r; customConfigs[2].getConfig().set("default", r.getKey()); customConfigs[2].saveConfig(); }
		else { r = new Race(raceName, defaultRace.autoStart(), defaultRace.freeHorse(), defaultRace.getMinPlayers(), defaultRace.getMaxPlayers(), defaultRace.getautoStartTimer(), null, null, null); }
		races.add(r);
		// The race is added to the list before it is saved, so findRace already sees it when the
		// creator joins just below.
		r.saveRace();
		sender.sendMessage(formatMessage((String) messages.get("race-created"), raceName));
		
		// Join the new race so they can edit away.
		if (sender instanceof Player) { joinRace(sender, raceName); }
	}
	public static void deleteRace (CommandSender sender, String raceName)
	{
		if (!sender.hasPermission("racetournaments.delete")) { sender.sendMessage(formatMessage((String) messages.get("no-delete"), "")); return; }
		if (raceName.equals("")) { sender.sendMessage(formatMessage("&bRace Name&9 Required.", "")); return; }
		Race race = findRace(raceName);
		if (race == null) { sender.sendMessage(formatMessage((String) messages.get("race-does-not-exist"), raceName)); return; }
		
		// The race is ended before it is dropped, so running races and joined players are handled
		// by Race before it leaves the list.
		race.endRace();
		races.remove(race);
		
		// Remove from different types of race settings.
		if (defaultRace != null && race.getKey().equals(defaultRace.getKey())) { getCustomConfigs()[2].getConfig().set("default", "(none)"); defaultRace = null; }
		// Setting a key to null removes its whole section from races.yml, and the save on the next
		// line writes both changes together.
		getCustomConfigs()[2].getConfig().set(race.getKey(), null);
		getCustomConfigs()[2].saveConfig();
		
		sender.sendMessage(formatMessage((String) messages.get("race-deleted"), race.getName()));
	}
	public static void displayRaces (CommandSender sender)
	{
		if (!sender.hasPermission("racetournaments.races")) { sender.sendMessage(formatMessage((String) messages.get("no-races"), "")); return; }
		
		if (races.size() <= 0) { sender.sendMessage(formatMessage((String) messages.get("no-races-yet"), "")); return; }
		
		sender.sendMessage("");
		sender.sendMessage(formatMessage("&aRaces:", ""));
		
		String requirements = "";
		for (Race r : races)
		{
			// Race requirements.
			requirements = "";
			// isValid decides whether the "(needs finish line)" tag is shown, and the default tag
			// is appended after it, so a race can carry both.
			if (!r.isValid()) { requirements = " &7(needs finish line)"; }
			if (defaultRace != null && r.getKey().equals(defaultRace.getKey())) { requirements += " &7(default)"; }
			
			sender.sendMessage(formatMessage("&b- <race>" + requirements, r.getName()));
		}
	}
	public static void displayRacers (CommandSender sender, String raceName)
	{
		if (!sender.hasPermission("racetournaments.racers")) { sender.sendMessage(formatMessage((String) messages.get("no-racers"), "")); return; }
		
		if (raceName.equals(""))
		{
			// When no name is typed, the race comes from the sender's own "race" metadata first,
			// then the default race. Otherwise an error is sent. Most of the handlers below use
			// this same three-step fallback.
			if (sender instanceof Player && ((Player) sender).hasMetadata("race")) { raceName = ((Player) sender).getMetadata("race").get(0).asString(); }
			else if (defaultRace != null) { raceName = defaultRace.getName(); }
			else { sender.sendMessage(formatMessage((String) messages.get("no-default-race"), "(no race)")); return; }
		}
		
		Race race = findRace(raceName);
		if (race == null) { sender.sendMessage(formatMessage((String) messages.get("race-does-not-exist"), raceName)); return; }
		// The race's joined list drives both this empty check and the listing below.
		if (race.getJoined().size() <= 0) { sender.sendMessage(formatMessage((String) messages.get("no-racers-yet"), race.getName())); return; }
		
		sender.sendMessage("");
		sender.sendMessage(formatMessage("&aRacers:", ""));
		
		for (Player racer : race.getJoined()) { sender.sendMessage(formatMessage("&b- " + racer.getDisplayName(), "")); }
	}
	public static void displayWinners (CommandSender sender, String raceName)
	{
		if (!sender.hasPermission("racetournaments.winners")) { sender.sendMessage(formatMessage((String) messages.get("no-winners"), "")); return; }
		
		if (raceName.equals(""))
		{
			if (sender instanceof Player && ((Player) sender).hasMetadata("race")) { raceName = ((Player) sender).getMetadata("race").get(0).asString(); }
			else if (defaultRace != null) { raceName = defaultRace.getName(); }
			else { sender.sendMessage(formatMessage((String) messages.get("no-default-race"), "(no race)")); return; }
		}
		
		Race race = findRace(raceName);
		if (race == null) { sender.sendMessage(formatMessage((String) messages.get("race-does-not-exist"), raceName)); return; }
		// Winners are only listed between races, never while one is running.
		if (race.isRacing()) { sender.sendMessage(formatMessage((String) messages.get("race-in-progress"), race.getName())); return; }
		ArrayList<Player> tempWinners = race.getWinners();
		if (tempWinners.size() <= 0) { sender.sendMessage(formatMessage((String) messages.get("no-winners-yet"), race.getName())); return; }
		
		sender.sendMessage("");
		sender.sendMessage(formatMessage("&aWinners:", race.getName()));
		
		float raceTime = 0;
		for (int i = 0; i < tempWinners.size(); i++)
		{
			raceTime = 0;
			Player winner = tempWinners.get(i);
			// Each winner's time is read from their own metadata and reset to 0 before each one,
			// so a winner without a stored time shows 0.0s rather than the previous winner's time.
			if (winner.hasMetadata("race-time")) { raceTime = winner.getMetadata("race-time").get(0).asLong() / 1000.0f; }
			
			// Positions count from 1 and follow the order of the list returned by getWinners.
			sender.sendMessage(formatMessage("&b" + (i + 1) + ". - " + winner.getDisplayName() + " &7(" + raceTime + "s)", ""));
		}
	}
	
	public static void joinRace (CommandSender sender, String raceName)
	{
		// Checks run in order: permission, player, name resolution, race exists, not racing, not
		// already in this race, not in another race, not full.
		if (!sender.hasPermission("racetournaments.join")) { sender.sendMessage(formatMessage((String) messages.get("no-join"), "")); return; }
		if (!(sender instanceof Player)) { sender.sendMessage(formatMessage((String) messages.get("player-only-command"), "")); return; }
		Player p = (Player) sender;
		
		if (raceName.equals(""))
		{
			if (p.hasMetadata("race")) 
			{ 
				// A joined player who types no name is told to leave first rather than being sent
				// to the default race.
				raceName = p.getMetadata("race").get(0).asString();
				p.sendMessage(formatMessage("Please leave &b<race>&9 first.", raceName));
				return;
			}else if (defaultRace != null) { raceName = defaultRace.getName(); }
			else { sender.sendMessage(formatMessage((String) messages.get("no-default-race"), "(no race)")); return; }
		}
		
		Race race = findRace(raceName);
		if (race == null) { sender.sendMessage(formatMessage((String) messages.get("race-does-not-exist"), raceName)); return; }
		if (race.isRacing()) { sender.sendMessage(formatMessage((String) messages.get("race-in-progress"), race.getName())); return; }
		if (race.getJoined().contains(p)) { p.sendMessage(formatMessage((String) messages.get("race-already-joined"), race.getName())); return; }
		// A player in another race is refused too, so no player stays joined to two races.
		if (p.hasMetadata("race")) { p.sendMessage(formatMessage("Please leave &b<race>&9 first.", p.getMetadata("race").get(0).asString())); return; }
		// A max of -1 means no limit. Otherwise joining is refused once the joined count reaches
		// the max, so with a max of 10 the eleventh player is refused.
		if (race.getMaxPlayers() != -1 && race.getJoined().size() >= race.getMaxPlayers()) { p.sendMessage(formatMessage((String) messages.get("race-full"), race.getName())); return; }
		
		// The metadata stores the race name rather than the Race object, so later commands find
		// the race again through findRace.
		p.setMetadata("race", new FixedMetadataValue(instance, race.getName()));
		p.sendMessage(formatMessage((String) messages.get("race-joined"), race.getName()));
		race.joinRace(p);
		
		// The player is moved only when the race has a spawn. Without one, no original location is
		// stored and leaving does not teleport them.
		if (race.getSpawn() != null)
		{
			// Any ridden entity is removed and the player dismounted before teleporting, because
			// Bukkit does not teleport a player who is riding a vehicle.
			if (p.getVehicle() != null) { p.getVehicle().remove(); }
			p.leaveVehicle();
			
			// Recorded before the teleport so that leaveRace can send the player back to where
			// they stood.
			p.setMetadata("original-loc", new FixedMetadataValue(instance, p.getLocation()));
			p.teleport(race.getSpawn());
			
			// The horse is spawned at the player's new location, which is the race spawn. It is
			// tamed and saddled, named after the player and given a random variant, and the player
			// is set as its rider.
			if (race.freeHorse()) { HorseModifier hm = HorseModifier.spawn(p.getLocation()); hm.setTamed(true); hm.setSaddled(true); LivingEntity horse = hm.getHorse(); horse.setCustomName(p.getDisplayName() + "'s Horse"); horse.setPassenger(p); hm.setVariant(getRandomColor()); }
		}
	}
	public static void leaveRace(CommandSender sender)
	{
		if (!sender.hasPermission("racetournaments.leave")) { sender.sendMessage(formatMessage((String) messages.get("no-leave"), "")); return; }
		if (!(sender instanceof Player)) { sender.sendMessage(formatMessage((String) messages.get("player-only-command"), "")); return; }
		Player p = (Player) sender;
		
		// The "race" metadata is the only proof of membership here, not the race's joined list.
		if (!p.hasMetadata("race")) { sender.sendMessage(formatMessage((String) messages.get("race-never-joined"), "")); return; }
		
		String raceName = p.getMetadata("race").get(0).asString();
		Race race = findRace(raceName);
		if (race == null) { sender.sendMessage(formatMessage((String) messages.get("race-does-not-exist"), raceName)); return; }
		
		p.sendMessage(formatMessage((String) messages.get("race-left"), race.getName()));
		// The metadata is removed before Race.leaveRace runs, so code running inside that call
		// already sees the player as having left.
		p.removeMetadata("race", instance);
		race.leaveRace(p);
		
		if (p.hasMetadata("original-loc"))
		{
			// Removes whatever the player is riding, such as a horse given on join, and then
			// dismounts them so the teleport back can succeed.
			if (p.isInsideVehicle()) { p.getVehicle().remove(); }
			p.leaveVehicle();
			
			// The stored location is removed after use, so a second leave does nothing here.
			p.teleport((Location) p.getMetadata("original-loc").get(0).value());
			p.removeMetadata("original-loc", instance);
		}
	}
	
	public static void startRace(CommandSender sender, String raceName)
	{
		if (!sender.hasPermission("racetournaments.start")) { sender.sendMessage(formatMessage((String) messages.get("no-start"), "")); return; }

		if (raceName.equals(""))
		{
			if (sender instanceof Player && ((Player) sender).hasMetadata("race")) { raceName = ((Player) sender).getMetadata("race").get(0).asString(); }
			else if (defaultRace != null) { raceName = defaultRace.getName(); }
			else { sender.sendMessage(formatMessage((String) messages.get("no-default-race"), "(no race)")); return; }
		}
		
		Race race = findRace(raceName);
		if (race == null) { sender.sendMessage(formatMessage((String) messages.get("race-does-not-exist"), raceName)); return; }
		// A race must be valid, not already racing and have at least one joined player before
		// Race.startRace is called.
		if (!race.isValid()) { sender.sendMessage(formatMessage((String) messages.get("race-without-finish-line"), race.getName())); return; }
		if (race.isRacing()) { sender.sendMessage(formatMessage((String) messages.get("race-in-progress"), race.getName())); return; }
		if (race.getJoined().size() <= 0) { sender.sendMessage(formatMessage((String) messages.get("no-racers-yet"), race.getName())); return; }
		
		// Race.startRace is called with a fixed argument of 5.
		race.startRace(5);
	}
	public static void endRace(CommandSender sender, String raceName)
	{
		// Unlike the other handlers, the permission message here is given the typed race name, so
		// "<race>" in that template is filled.
		if (!sender.hasPermission("racetournaments.end")) { sender.sendMessage(formatMessage((String) messages.get("no-end"), raceName)); return; }
		
		if (raceName.equals(""))
		{
			if (sender instanceof Player && ((Player) sender).hasMetadata("race")) { raceName = ((Player) sender).getMetadata("race").get(0).asString(); }
			else if (defaultRace != null) { raceName = defaultRace.getName(); }
			else { sender.sendMessage(formatMessage((String) messages.get("no-default-race"), "(no race)")); return; }
		}
		
		Race race = findRace(raceName);
		if (race == null) { sender.sendMessage(formatMessage((String) messages.get("race-does-not-exist"), raceName)); return; }
		
		race.endRace();
		// The "race-finished" message is broadcast to every player on the server, not only to the
		// sender.
		instance.getServer().broadcastMessage(formatMessage((String) messages.get("race-finished"), race.getName()));
	}
	
	public static void setDefaultRace(CommandSender sender, String raceName)
	{
		if (!sender.hasPermission("racetournaments.set.default")) { sender.sendMessage(formatMessage((String) messages.get("no-set-default"), "")); return; }
		
		if (raceName.equals(""))
		{
			// With no name typed and no race metadata, this falls back to the current default,
			// which makes the command re-save the same default.
			if (sender instanceof Player && ((Player) sender).hasMetadata("race")) { raceName = ((Player) sender).getMetadata("race").get(0).asString(); }
			else if (defaultRace != null) { raceName = defaultRace.getName(); }
			else { sender.sendMessage(formatMessage((String) messages.get("no-default-race"), "(no race)")); return; }
		}
		
		Race race = findRace(raceName);
		if (race == null) { sender.sendMessage(formatMessage((String) messages.get("race-does-not-exist"), raceName)); return; }
		
		// The change applies in memory at once and is also saved to races.yml, so it survives a
		// reload.
		defaultRace = race;
		customConfigs[2].getConfig().set("default", race.getKey());
		customConfigs[2].saveConfig();
		
		sender.sendMessage(formatMessage((String) messages.get("race-set-default"), race.getName()));
	}
	public static void setTimer(CommandSender sender, String time, String raceName)
	{
		if (!sender.hasPermission("racetournaments.set.autostarttimer")) { sender.sendMessage(formatMessage((String) messages.get("no-set-autostarttimer"), "")); return; }
		
		int autoStartTimer = 0;
		// The number is parsed before the race is looked up, so a bad number is reported even when
		// the race name is also wrong. A negative value passes this check.
		try { autoStartTimer = Integer.parseInt(time); } 
		catch (NumberFormatException e) { sender.sendMessage(formatMessage("Invalid time number.", "")); return; }
		
		if (raceName.equals(""))
		{
			if (sender instanceof Player && ((Player) sender).hasMetadata("race")) { raceName = ((Player) sender).getMetadata("race").get(0).asString(); }
			else if (defaultRace != null) { raceName = defaultRace.getName(); }
			else { sender.sendMessage(formatMessage((String) messages.get("no-default-race"), "(no race)")); return; }
		}
		
		Race race = findRace(raceName);
		if (race == null) { sender.sendMessage(formatMessage((String) messages.get("race-does-not-exist"), raceName)); return; }
		
		race.setAutoStartTimer(autoStartTimer);
		// The reply uses the typed or resolved name, not race.getName(), so it keeps the casing
		// the sender typed.
		sender.sendMessage(formatMessage((String) messages.get("race-auto-start-timer-set"), raceName));
	}
	public static void setRaceSpawn(CommandSender sender, String raceName)
	{
		if (!sender.hasPermission("racetournaments.set.spawn")) { sender.sendMessage(formatMessage((String) messages.get("no-set-spawn"), "")); return; }
		// A player is required because the spawn is taken from the player's current position,
		// including yaw and pitch.
		if (!(sender instanceof Player)) { sender.sendMessage(formatMessage((String) messages.get("player-only-command"), "")); return; }
		Player p = (Player) sender;
		
		if (raceName.equals(""))
		{
			if (p.hasMetadata("race")) { raceName = p.getMetadata("race").get(0).asString(); }
			else if (defaultRace != null) { raceName = defaultRace.getName(); }
			else { sender.sendMessage(formatMessage((String) messages.get("no-default-race"), "(no race)")); return; }
		}
		
		Race race = findRace(raceName);
		if (race == null) { sender.sendMessage(formatMessage((String) messages.get("race-does-not-exist"), raceName)); return; }
		
		// Race.setSpawn receives the live location of the player at the moment the command runs.
		race.setSpawn(p.getLocation());
		sender.sendMessage(formatMessage((String) messages.get("race-spawn-set"), race.getName()));
	}
	public static void setFinishLine(CommandSender sender, String raceName)
	{
		if (!sender.hasPermission("racetournaments.set.finish")) { sender.sendMessage(formatMessage((String) messages.get("no-set-finish"), "")); return; }
		if (!(sender instanceof Player)) { sender.sendMessage(formatMessage((String) messages.get("player-only-command"), "")); return; }
		Player p = (Player) sender;
		
		if (raceName.equals(""))
		{
			if (p.hasMetadata("race")) { raceName = p.getMetadata("race").get(0).asString(); }
			else if (defaultRace != null) { raceName = defaultRace.getName(); }
			else { sender.sendMessage(formatMessage((String) messages.get("no-default-race"), "(no race)")); return; }
		}
		
		// Both corner blocks must already be stored in the player's metadata, under "start-block"
		// and "end-block", as Location values.
		if (p.hasMetadata("start-block") && p.hasMetadata("end-block"))
		{
			int[] finishLine = new int[6];
			Location loc1 = (Location) p.getMetadata("start-block").get(0).value(), loc2 = (Location) p.getMetadata("end-block").get(0).value();
			// Both selections are removed before any checks, so a failure caused by different
			// worlds or an unknown race means both blocks must be selected again.
			p.removeMetadata("start-block", instance); p.removeMetadata("end-block", instance);
			
			// The worlds are compared by reference, so the two corners must come from the same
			// loaded World object.
			if (loc1.getWorld() != loc2.getWorld()) { p.sendMessage(formatMessage("Really dude. Set the blocks in the same world.", "")); return; }
			Race race = findRace(raceName);
			if (race == null) { sender.sendMessage(formatMessage((String) messages.get("race-does-not-exist"), raceName)); return; }
			
			String finishLineWorld = loc1.getWorld().getName();
			// The array layout is x1, x2, y1, y2, z1, z2, the same order loadPlugin reads back
			// from the finish-line keys in races.yml.
			finishLine[0] = loc1.getBlockX(); finishLine[1] = loc2.getBlockX();
			finishLine[2] = loc1.getBlockY(); finishLine[3] = loc2.getBlockY();
			finishLine[4] = loc1.getBlockZ(); finishLine[5] = loc2.getBlockZ();
			
			race.setFinishLine(finishLineWorld, finishLine);
			p.sendMessage(formatMessage((String) messages.get("race-finish-line-set"), race.getName()));
		}else { p.sendMessage(formatMessage("Please select both blocks first.", "")); return; }
	}
	
	public static void clearRaceSpawn(CommandSender sender, String raceName)
	{
		if (!sender.hasPermission("racetournaments.clear.spawn")) { sender.sendMessage(formatMessage((String) messages.get("no-clear-spawn"), "")); return; }
		
		if (raceName.equals(""))
		{
			if (sender instanceof Player && ((Player) sender).hasMetadata("race")) { raceName = ((Player) sender).getMetadata("race").get(0).asString(); }
			else if (defaultRace != null) { raceName = defaultRace.getName(); }
			else { sender.sendMessage(formatMessage((String) messages.get("no-default-race"), "(no race)")); return; }
		}
		
		Race race = findRace(raceName);
		if (race == null) { sender.sendMessage(formatMessage((String) messages.get("race-does-not-exist"), raceName)); return; }
		
		// Clearing goes through Race, and the reply is sent whether or not a spawn was set.
		race.clearSpawn();
		sender.sendMessage(formatMessage((String) messages.get("race-spawn-cleared"), race.getName()));
	}
	public static void clearFinishLine(CommandSender sender, String raceName)
	{
		if (!sender.hasPermission("racetournaments.clear.finish")) { sender.sendMessage(formatMessage((String) messages.get("no-clear-finish"), "")); return; }
		
		if (raceName.equals(""))
		{
			if (sender instanceof Player && ((Player) sender).hasMetadata("race")) { raceName = ((Player) sender).getMetadata("race").get(0).asString(); }
			else if (defaultRace != null) { raceName = defaultRace.getName(); }
			else { sender.sendMessage(formatMessage((String) messages.get("no-default-race"), "(no race)")); return; }
		}
		
		Race race = findRace(raceName);
		if (race == null) { sender.sendMessage(formatMessage((String) messages.get("race-does-not-exist"), raceName)); return; }
		
		// As with clearing the spawn, the race is cleared and confirmed without first checking
		// that a finish line exists.
		race.clearFinishLine();
		sender.sendMessage(formatMessage((String) messages.get("race-finish-line-cleared"), race.getName()));
	}
	
	public static void toggleFreeHorse (CommandSender sender, String raceName)
	{
		if (!sender.hasPermission("racetournaments.toggle.horse")) { sender.sendMessage(formatMessage((String) messages.get("no-toggle-horse"), "")); return; }
		
		if (raceName.equals(""))
		{
			if (sender instanceof Player && ((Player) sender).hasMetadata("race")) { raceName = ((Player) sender).getMetadata("race").get(0).asString(); }
			else if (defaultRace != null) { raceName = defaultRace.getName(); }
			else { sender.sendMessage(formatMessage((String) messages.get("no-default-race"), "(no race)")); return; }
		}
		
		Race race = findRace(raceName);
		if (race == null) { sender.sendMessage(formatMessage((String) messages.get("race-does-not-exist"), raceName)); return; }
		
		// The reply reads the state after toggling, so it reports the new setting.
		race.toggleFreeHorse();
		if (race.freeHorse()) { sender.sendMessage(formatMessage((String) messages.get("race-free-horse-on"), race.getName())); }
		else { sender.sendMessage(formatMessage((String) messages.get("race-free-horse-off"), race.getName())); }
	}
	
	// Main Format Methods.
	public void loadPlugin()
	{
		// Rebuilds all static state from disk. Old races are cleared and stale player metadata
		// removed, then the config files are created if missing and read. Every top-level key of
		// races.yml is turned into a Race, and "default" is skipped because it has no name. The
		// listeners are registered and instance is set last.
		horseColors = HorseModifier.HorseVariant.values();
		
		// Custom Config Stuff.
		customConfigs = new ConfigAccessor[configFileNames.length];
		
		// Races.
		if (races != null) { races.clear(); }
		else { races = new ArrayList<Race>(); }
		
		// Remove all bad player metadata.
		for (Player p : getServer().getOnlinePlayers()) { p.removeMetadata("original-loc", this); p.removeMetadata("race", this); }
		
		// Main plugin stuff.
		if (defaultRace != null) { defaultRace = null; }
		
		// Create and save default config files.
		for (int i = 0; i < configFileNames.length; i++) { customConfigs[i] = new ConfigAccessor(this, configFileNames[i]); customConfigs[i].saveDefaultConfig(); }
		
		// Config File Stuff.
		autoSetFinish = customConfigs[0].getConfig().getBoolean("auto-set-finish");
		finishLineTool = customConfigs[0].getConfig().getInt("finish-line-tool");
		
		if (customConfigs[0].getConfig().getBoolean("use-prefix")) { chatPrefix = customConfigs[0].getConfig().getString("chat-prefix"); }
		else { chatPrefix = ""; }
		
		help = customConfigs[1].getConfig().getConfigurationSection("help").getValues(false);
		setHelp = customConfigs[1].getConfig().getConfigurationSection("set-help").getValues(false);
		clearHelp = customConfigs[1].getConfig().getConfigurationSection("clear-help").getValues(false);
		toggleHelp = customConfigs[1].getConfig().getConfigurationSection("toggle-help").getValues(false);
		messages = customConfigs[1].getConfig().getConfigurationSection("messages").getValues(false);
		
		String defaultRaceKey = customConfigs[2].getConfig().getString("default");
		for (String key : customConfigs[2].getConfig().getKeys(false))
		{
			String name = customConfigs[2].getConfig().getString(key + ".name");
			boolean freeHorse = customConfigs[2].getConfig().getBoolean(key + ".free-horse");
			Location spawn = loadLocation(2, key + ".spawn");
			
			String finishLineWorld = customConfigs[2].getConfig().getString(key + ".finish-line.world");
			int[] finishLine = new int[6];
			finishLine[0] = customConfigs[2].getConfig().getInt(key + ".finish-line.x1");
			finishLine[1] = customConfigs[2].getConfig().getInt(key + ".finish-line.x2");
			finishLine[2] = customConfigs[2].getConfig().getInt(key + ".finish-line.y1");
			finishLine[3] = customConfigs[2].getConfig().getInt(key + ".finish-line.y2");
			finishLine[4] = customConfigs[2].getConfig().getInt(key + ".finish-line.z1");
			finishLine[5] = customConfigs[2].getConfig().getInt(key + ".finish-line.z2");
			
			int minPlayers = customConfigs[2].getConfig().getInt(key + ".min-players");
			int maxPlayers = customConfigs[2].getConfig().getInt(key + ".max-players");
			
			boolean autoStart = customConfigs[2].getConfig().getBoolean(key + ".auto-start");
			int autoStartTimer = customConfigs[2].getConfig().getInt(key + ".auto-start-timer");
			
			if (name != null) { Race r = new Race(name, autoStart, freeHorse, minPlayers, maxPlayers, autoStartTimer, spawn, finishLineWorld, finishLine); races.add(r); if (key.equals(defaultRaceKey)) { defaultRace = r; } }
		}
		
		getServer().getPluginManager().registerEvents(new SetFinishLineListener(finishLineTool), this);
		getServer().getPluginManager().registerEvents(new RemoveRacerListener(), this);
		
		instance = this;
	}
	public void onEnable() 
	{
		// onEnable and the reload command share loadPlugin, so a first start and a reload build
		// the same state.
		loadPlugin();
	}
	
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) 
	{
		// The command name is compared in lower case, and any other command returns false so
		// Bukkit handles it.
		if (!cmd.getName().toLowerCase().equals("rt")) { return false; }
		if (!sender.hasPermission("racetournaments.rt")) { sender.sendMessage(formatMessage((String) messages.get("no-rt"), "")); return true; }
		
		// Plain "/rt" shows the first help page.
		if (args.length == 0) { RaceTournaments.displayHelp(sender, 1); return true; }
		
		String raceArgs = "";
		// Everything after the subcommand is joined with spaces, so race names can contain spaces:
		// "/rt join Big Cup" gives "Big Cup".
		if (args.length >= 2) { for (int i = 1; i < args.length; i++) { raceArgs += " " + args[i]; } raceArgs = raceArgs.trim(); }
		
		switch (args[0].toLowerCase())
		{
			// Help Commands.
			case "help":
				try 
				{
					// A page that is not a number falls back to page 1 instead of the invalid-page
					// message.
					if (args.length >= 2) { RaceTournaments.displayHelp(sender, Integer.parseInt(args[1])); }
					else { RaceTournaments.displayHelp(sender, 1); }
				}catch (NumberFormatException e) { RaceTournaments.displayHelp(sender, 1); }
				return true;
			case "set":
				// set, clear and toggle have their own sub-subcommand, so the race name is rebuilt
				// from the third argument on: "/rt set spawn Big Cup" gives "Big Cup".
				raceArgs = "";
				if (args.length >= 3) { for (int i = 2; i < args.length; i++) { raceArgs += " " + args[i]; } raceArgs = raceArgs.trim(); }
				// A missing or unknown sub-subcommand shows the matching help screen.
				if (args.length == 1) { displaySetHelp(sender); }
				else
				{
					switch (args[1].toLowerCase())
					{
						// Each handled case returns right away, so control reaches the help call
						// below only for an unknown word.
						case "spawn": case "home": setRaceSpawn(sender, raceArgs); return true;
						case "finish": setFinishLine(sender, raceArgs); return true;
						case "default": setDefaultRace(sender, raceArgs); return true;
					}
					displaySetHelp(sender);
				}
				return true;
			case "clear": 
				raceArgs = "";
				if (args.length >= 3) { for (int i = 2; i < args.length; i++) { raceArgs += " " + args[i]; } raceArgs = raceArgs.trim(); }
				if (args.length == 1) { displayClearHelp(sender); }
				else
				{
					switch (args[1].toLowerCase())
					{
						case "spawn": case "home": clearRaceSpawn(sender, raceArgs); return true;
						case "finish": clearFinishLine(sender, raceArgs); return true;
					}
					displayClearHelp(sender);
				}
				return true;
			case "toggle": 
				raceArgs = "";
				if (args.length >= 3) { for (int i = 2; i < args.length; i++) { raceArgs += " " + args[i]; } raceArgs = raceArgs.trim(); }
				if (args.length == 1) { displayToggleHelp(sender); }
				else
				{
					switch (args[1].toLowerCase())
					{
						case "horse": toggleFreeHorse(sender, raceArgs); return true;
					}
					displayToggleHelp(sender);
				}
				return true;
				
			// Command Commands.
			case "reload": case "restart":
				if (!sender.hasPermission("racetournaments.reload")) { sender.sendMessage(formatMessage((String) messages.get("no-reload"), "")); return true; }
				// All of this plugin's listeners are unregistered before loadPlugin registers new
				// ones, so a reload never leaves duplicate listeners.
				HandlerList.unregisterAll(this);
				loadPlugin();
				sender.sendMessage(formatMessage("&bRace Tournaments&9 reloaded.", ""));
				return true;
			// leaveRace takes no race name because the race comes from the player's metadata.
			case "stats": case "me": displayStats(sender); return true;
			
			case "create": createRace(sender, raceArgs); return true;
			case "delete": deleteRace(sender, raceArgs); return true;
			case "races": case "list": displayRaces(sender); return true;
			case "racers": displayRacers(sender, raceArgs); return true;
			case "winners": displayWinners(sender, raceArgs); return true;
			
			case "join": case "enter": joinRace(sender, raceArgs); return true;
			case "leave": case "exit": case "quit": leaveRace(sender); return true;
			case "begin": case "start": startRace(sender, raceArgs); return true;
			case "end": case "stop": case "cancel": endRace(sender, raceArgs); return true;
			
			// Treat a number as a help page, otherwise send invalid command.
			default: 
				// A numeric first argument such as "/rt 2" opens that help page. Any other unknown
				// word gets "Invalid command.".
				try { RaceTournaments.displayHelp(sender, Integer.parseInt(args[0])); } 
				catch (NumberFormatException e) { sender.sendMessage(formatMessage("Invalid command.", "")); }
				return true;
		}
	}
}
