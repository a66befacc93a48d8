/*
 * Runs a Bukkit plugin that manages named horse races through a single /rt command. onCommand
 * routes each subcommand to a static handler. The handlers share static state: races keyed by
 * display name, each player's joined race, where they stood before joining and their last race
 * time. They also read messages and help text loaded from YAML files. loadPlugin must run before
 * any handler, because it builds these maps, fills customConfigs in the fixed order of
 * configFileNames, loads each race from races.yml and registers the listeners. The Race objects do
 * the actual racing. This class handles joining, leaving, teleporting, free horses, settings and
 * which race is the default.
 */
package com.solletec.racetournaments;

import com.solletec.configaccessor.ConfigAccessor;
import com.solletec.racetournaments.listeners.PlayerQuitListener;
import com.solletec.racetournaments.listeners.SetRaceLineListener;
import com.solletec.racetournaments.listeners.VehicleExitListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class RaceTournaments extends JavaPlugin
{
	/*VARIABLES
		-------------------------------------------------------------------------*/
		
	private static RaceTournaments instance;
	
	/**
	 * The array order fixes each file's index in customConfigs: 0 is config.yml, 1 is
	 * messages.yml, 2 is help.yml and 3 is races.yml, which the handlers below address directly.
	 */
	private static final String[] configFileNames = {"config.yml", "messages.yml", "help.yml", "races.yml", "rewards.yml"};
	private static boolean debug;
	private static Material raceLineTool;
	/**
	 * Keyed by display name with a case-insensitive comparator, so "big loop" finds a race created
	 * as "Big Loop". The race's key() is a separate lowercase, hyphenated id used in races.yml.
	 */
	private static TreeMap<String, Race> races;
	private static ConfigAccessor[] customConfigs;
	private static HashMap<String, String> messages;
	/**
	 * Holds the race each player has joined. A player appears here at most once, so joinRace
	 * refuses a second race until leaveRace removes the entry.
	 */
	private static HashMap<Player, Race> playerRaces;
	/**
	 * Filled only when a player joins a race that has a spawn, so leaveRace can send them back to
	 * where they stood before being teleported.
	 */
	private static HashMap<Player, Location> origLocations;
	/**
	 * Values are read as milliseconds: showMe and showWinners divide them by 1000 to print seconds
	 * with three decimals.
	 */
	private static HashMap<Player, Long> playerTimes;
	private static Race defaultRace;
	/**
	 * Set to an empty string when the prefix is turned off, so msg can always prepend it without a
	 * separate check.
	 */
	private static String chatPrefix;
	private static List<String> help, adminHelp, setHelp, clearHelp, toggleHelp;
	
	public static boolean debug()
	{
		return debug;
	}
	
	// Static access to the plugin instance
	public static RaceTournaments getInstance()
	{
		return instance;
	}
	
	// returns data files for saving
	public static ConfigAccessor[] getCustomConfigs()
	{
		return customConfigs;
	}
	
	/**
	 * Builds a Location from a section holding world, x, y, z, yaw and pitch in the given
	 * customConfigs file. It returns null on any failure: a missing section, an unknown world name
	 * or any other exception.
	 */
	public static Location loadLocation(int fileNumber, String section)
	{
		try
		{
			ConfigurationSection loc = customConfigs[fileNumber].getConfig().getConfigurationSection(section);
			// An empty default world name finds no world, so a missing "world" entry leads to the
			// null return instead of a Location with no world.
			World w = Bukkit.getWorld(loc.getString("world", ""));
			double x = loc.getDouble("x"), y = loc.getDouble("y"), z = loc.getDouble("z");
			float yaw = (float) loc.getDouble("yaw") , pitch = (float) loc.getDouble("pitch");

			if(w == null)
			{
				throw new IllegalStateException("World was not found.");
			}

			return new Location(w, x, y, z, yaw, pitch);
		}
		catch(Exception ex)
		{
		}
		
		return null;
	}
	
	public static HashMap<String, String> getMessages()
	{
		return messages;
	}
	
	public static HashMap<Player, Race> getPlayerRaces()
	{
		return playerRaces;
	}
	
	public static HashMap<Player, Long> getPlayerTimes()
	{
		return playerTimes;
	}
	
	public static Race getDefaultRace()
	{
		return defaultRace;
	}

	/**
	 * Returns true when the sender must be refused, after it has already sent the reason. The
	 * player-only check runs first, so a console sender is refused as non-player even on admin
	 * commands.
	 */
	public static boolean notAllowed(CommandSender sender, boolean adminAccess, boolean playerSpecific)
	{
		if(playerSpecific && !(sender instanceof Player))
		{
			msg(sender, messages.get("player-only-command"));
			return true;
		}

		if(adminAccess && !sender.hasPermission("racetournaments.admin"))
		{
			msg(sender, messages.get("no-admin"));
			return true;
		}

		return false;
	}

	public static void msg(CommandSender sender, String message)
	{
		// The prefix is joined before the '&' codes are translated, so colour codes inside the
		// configured prefix are turned into colours as well.
		sender.sendMessage(ChatColor.translateAlternateColorCodes('&', chatPrefix + message));
	}

	/*HELP MESSAGES
		-------------------------------------------------------------------------*/

	public static void showHelp(CommandSender sender, String[] args)
	{
		// With no page argument (including /rt with no arguments at all), page 1 is shown.
		int page = 1;

		// If user provides a page number
		if(args.length >= 2)
		{
			// Method parseInt throws NumberFormatException
			try
			{
				page = Integer.parseInt(args[1]);
			}
			catch(NumberFormatException ex)
			{
				msg(sender, "Invalid page number.");
				return;
			}
		}

		ArrayList<String> cmds = new ArrayList<String>(help);
		if(sender.hasPermission("racetournaments.admin"))
		{
			cmds.addAll(adminHelp);
		}

		// Page count is rounded up to whole pages of 8 lines. For example, 19 lines gives 19 / 8 =
		// 2, and the remainder 3 adds a page, making 3.
		int maxPages = cmds.size() / 8;
		if(cmds.size() % 8 != 0) maxPages++;

		// If page provided actually exists
		if(page > 0 && maxPages >= page)
		{
			// Turns the page number into the exclusive end index. For page 2, page becomes 16 and
			// the loop visits indices 8 to 15. The header prints once at index 8 and shows 16 / 8
			// = 2.
			page *= 8;
			for(int i = page - 8; i < page; i++)
			{
				if(i % 8 == 0)
				{
					sender.sendMessage("");
					msg(sender, "&aHelp Page " + (page / 8) + ": ");
				}
				// On the last page the loop can run past the list, so indices beyond it are
				// skipped and the page simply ends short.
				if(i < cmds.size())
				{
					msg(sender, cmds.get(i));
				}
			}
		}
		else
		{
			msg(sender, "Page does not exist.");
		}
	}
	
	public static void showSetHelp(CommandSender sender)
	{
		if(notAllowed(sender, true, false)) return;
		
		for(String command : setHelp)
		{
			msg(sender, command);
		}
	}
	
	public static void showClearHelp(CommandSender sender)
	{
		if(notAllowed(sender, true, false)) return;
		
		for(String command : clearHelp)
		{
			msg(sender, command);
		}
	}
	
	public static void showToggleHelp(CommandSender sender)
	{
		if(notAllowed(sender, true, false)) return;
		
		for(String command : toggleHelp)
		{
			msg(sender, command);
		}
	}

	/*SHOW RACES
		-------------------------------------------------------------------------*/

	public static void showRace(CommandSender sender, String[] args)
	{
		if(debug) System.out.println("SHOW RACE - CALLED");
		
		// Offset 1 means any words after "race" form the race name. With no name, the player's
		// joined race or the default is used.
		Race r = currentRace(sender, args, 1);
		if(r == null) return;
		
		String info = "";
		
		if(defaultRace != null && r.key().equals(defaultRace.key()))
		{
			info += " &7(default)";
		}
		
		// The status checks are exclusive and are tested in this order, so a race reporting more
		// than one state shows only the first match.
		if(r.isStarted())
		{
			info += " &7(starting soon)";
		}
		else if(r.isRacing())
		{
			info += " &7(in progress)";
		}
		else if(r.isFinished())
		{
			info += " &7(finishing soon)";
		}
		
		// Warns which of the two lines still needs setting. The same check appears in showRaces,
		// so a label change must be made in both places.
		if(r.startLine() == null && r.finishLine() == null)
		{
			info += " (needs start/finish)";
		}
		else if(r.startLine() == null)
		{
			info += " (needs start)";
		}
		else if(r.finishLine() == null)
		{
			info += " (needs finish)";
		}
		
		String hasRewards = "&cNo";
		if(r.rewards() != null) hasRewards = "&aYes";
		
		sender.sendMessage("");
		msg(sender, "&aName: &b" + r.name() + "&7" + info);
		sender.sendMessage("");
		msg(sender, "&aFree Horse:&7 " + r.freeHorse());
		msg(sender, "&aMin/Max Players:&b " + r.minPlayers() + " / " + r.maxPlayers());
		sender.sendMessage("");
		msg(sender, "&aAuto Start/Leave:&7 " + r.autoStart() + " / " + r.autoLeave());
		msg(sender, "&aAuto Start/Leave Timer:&b " + r.autoStartTimer() + " / " + r.autoLeaveTimer() + " seconds");
		msg(sender, "&aRewards:" + hasRewards);
		sender.sendMessage("");
		
		if(debug) System.out.println("SHOW RACE - END OF METHOD");
	}
	
	public static void showMe(CommandSender sender)
	{
		if(debug) System.out.println("SHOW ME - CALLED");
		
		if(notAllowed(sender, false, true)) return;
		
		Player p = (Player) sender;
		
		String rName = "(none)";
		String status = "(none)";
		
		if(playerRaces.containsKey(p))
		{
			Race r = playerRaces.get(p);
			
			rName = r.name();
			status = "Waiting for players.";
			
			if(r.isStarted())
			{
				status = "Starting soon.";
			}
			else if(r.isRacing())
			{
				status = "Race in progress.";
			}
			else if(r.isFinished())
			{
				status = "Race is finished.";
			}
		}
		
		// Stays at 0 for a player with no recorded time, which prints as "0.000s".
		float raceTime = 0;
		
		if(playerTimes.containsKey(p))
		{
			raceTime = playerTimes.get(p) / 1000F;
		}
		
		p.sendMessage("");
		msg(p, "&aPlayer Stats: ");
		p.sendMessage("");
		msg(p, "&bCurrent Race:&7 " + rName);
		msg(p, "&bRace Status:&7 " + status);
		p.sendMessage("");
		msg(p, "&bLast Race Time:&7 " + String.format("%.3f", raceTime) + "s");
		
		if(debug) System.out.println("SHOW ME - END OF METHOD");
	}
	
	public static void createRace(CommandSender sender, String[] args)
	{
		if(debug) System.out.println("CREATE RACE - CALLED");
		
		if(notAllowed(sender, true, false)) return;
		
		if(args.length < 2)
		{
			msg(sender, "&bRace Name&9 Required.");
			return;
		}

		String rName = args[1];
		// Race names may contain spaces, so every argument after the subcommand is joined back
		// with single spaces.
		for(int i = 2; i < args.length; i++) rName += " " + args[i];

		if(races.containsKey(rName))
		{
			msg(sender, "&b" + rName + "&a already exists!");
			return;
		}
		
		// Derives the storage key from the name. For example, "Big Loop" becomes "big-loop", which
		// is the section name in races.yml.
		String key = rName.toLowerCase().replace(" ", "-");
		Race r;
		
		// The first race created while no default exists becomes the default, and that choice is
		// saved at once in races.yml under "default".
		if(defaultRace == null)
		{
			r = new Race(key, rName);
			defaultRace = r;
			
			customConfigs[3].getConfig().set("default", key);
			customConfigs[3].saveConfig();
			
			msg(sender, "&b" + rName + "&a is now default.");
		}
		else
		{
			// Later races copy the default race's settings, start-line material and rewards.
			// Spawn, start line and finish line are passed as null, so each new race must have its
			// own set.
			r = new Race(key, rName,
				defaultRace.freeHorse(),
				defaultRace.minPlayers(),
				defaultRace.maxPlayers(),
				defaultRace.autoStart(),
				defaultRace.autoLeave(),
				defaultRace.autoStartTimer(),
				defaultRace.autoLeaveTimer(),
				null, null, null,
				defaultRace.startLineMaterial(),
				defaultRace.rewards());
		}
		
		races.put(rName, r);
		// Creates the race's section in races.yml before saveRace, so the race's values have a
		// section to go into.
		getCustomConfigs()[3].getConfig().createSection(key);
		
		r.saveRace();
		
		msg(sender, "&b" + rName + "&a created.");
		
		if(sender instanceof Player)
		{
			// Reuses the same args, and since joinRace reads the name from offset 1, it joins the
			// race just created.
			joinRace(sender, args);
		}
		
		if(debug) System.out.println("CREATE RACE - END OF METHOD");
	}
	
	public static void deleteRace(CommandSender sender, String[] args)
	{
		if(debug) System.out.println("DELETE RACE - CALLED");
		
		if(notAllowed(sender, true, false)) return;
		
		if(args.length < 2)
		{
			msg(sender, "&bRace Name&9 Required.");
			return;
		}

		String rName = args[1];
		for(int i = 2; i < args.length; i++) rName += " " + args[i];
		Race r = races.get(rName);

		if(r == null)
		{
			msg(sender, "&b" + rName + "&9 " + messages.get("race-does-not-exist"));
			return;
		}

		// The race is ended through its own timer with 0 before it is removed from the map, so it
		// can still close down normally.
		r.endRaceTimer(0);
		races.remove(rName);
		
		if(defaultRace != null && r.key().equals(defaultRace.key()))
		{
			// Writes "(none)" rather than removing the entry. On load, initRaces compares race
			// keys with this value to pick the default.
			customConfigs[3].getConfig().set("default", "(none)");
			defaultRace = null;
		}
		
		// Setting the race's key to null removes its whole section from races.yml.
		customConfigs[3].getConfig().set(r.key(), null);
		customConfigs[3].saveConfig();

		msg(sender, "&b" + rName + "&a deleted.");
		
		if(debug) System.out.println("DELETE RACE - END OF METHOD");
	}

	public static void showRaces(CommandSender sender)
	{
		if(debug) System.out.println("SHOW RACES - CALLED");

		// Races are listed in the case-insensitive order of the TreeMap's name keys.
		if(races.size() <= 0)
		{
			msg(sender, messages.get("no-races-yet"));
			return;
		}

		sender.sendMessage("");
		msg(sender, "&aRaces:");

		for(Race r : races.values())
		{
			String info = "";
			
			if(defaultRace != null && r.key().equals(defaultRace.key()))
			{
				info += " &7(default)";
			}
			
			if(r.isStarted())
			{
				info += " &7(starting soon)";
			}
			else if(r.isRacing())
			{
				info += " &7(in progress)";
			}
			else if(r.isFinished())
			{
				info += " &7(finishing soon)";
			}
			
			if(r.startLine() == null && r.finishLine() == null)
			{
				info += " (needs start/finish)";
			}
			else if(r.startLine() == null)
			{
				info += " (needs start)";
			}
			else if(r.finishLine() == null)
			{
				info += " (needs finish)";
			}
			
			msg(sender, "&b- " + r.name() + "&7" + info);
		}

		if(debug) System.out.println("SHOW RACES - END OF METHOD");
	}

	public static void showRacers(CommandSender sender, String[] args)
	{
		if(debug) System.out.println("SHOW RACERS - CALLED");

		Race r = currentRace(sender, args, 1);
		if(r == null) return;

		if(r.getJoined().size() <= 0)
		{
			msg(sender, "&b" + r.name()+ "&a " + messages.get("race-without-racers"));
			return;
		}

		sender.sendMessage("");
		msg(sender, "&aRacers:");

		for(Player racer : r.getJoined())
		{
			msg(sender, "&b- " + racer.getDisplayName());
		}

		if(debug) System.out.println("SHOW RACERS - END OF METHOD");
	}

	public static void showWinners(CommandSender sender, String[] args)
	{
		if(debug) System.out.println("SHOW WINNERS - CALLED");

		Race r = currentRace(sender, args, 1);
		if(r == null) return;

		// Format full string of race
		String rName = "&b" + r.name() + "&9 ";

		// Cancel method if current race is running
		if(r.isRacing())
		{
			msg(sender, rName + messages.get("race-in-progress"));
			return;
		}

		ArrayList<Player> tempWinners = r.getWinners();

		// Cancel method if no winners have reached the finish line
		if(tempWinners.size() <= 0)
		{
			msg(sender, rName + messages.get("race-without-winners"));
			return;
		}

		sender.sendMessage("");
		msg(sender, "&aWinners:");

		// Create a for loop to specify the order in which the winners finished
		for(int i = 0; i < tempWinners.size(); i++)
		{
			Player winner = tempWinners.get(i);
			// Each winner's time comes from playerTimes and is shown in seconds. For example,
			// 83456 ms prints as "83.456s".
			msg(sender, "&b" + (i + 1) + ". - " + winner.getDisplayName() + " &7(" + String.format("%.3f", (playerTimes.get(winner)) / 1000F) + "s)");
		}

		if(debug) System.out.println("SHOW WINNERS - END OF METHOD");
	}

	/*BASIC COMMANDS
		-------------------------------------------------------------------------*/

	public static void joinRace(CommandSender sender, String[] args)
	{
		// Debug console message
		if(debug) System.out.println("JOIN RACE - CALLED");

		if(notAllowed(sender, false, true)) return;

		Player p = (Player) sender; // sender has already been established to be a Player object
		Race r = currentRace(sender, args, 1);
		if(r == null) return;

		// Format full string of race
		String rName = "&b" + r.name() + "&a ";

		// A player already in a race is refused whether it is this race or another. The key
		// comparison decides which message they get.
		if(playerRaces.containsKey(p))
		{
			if(playerRaces.get(p).key().equalsIgnoreCase(r.key()))
			{
				msg(p, rName + messages.get("race-joined-already"));
			}
			else
			{
				msg(p, messages.get("race-joined-other-race"));
			}

			return;
		}
		else if(r.isRacing() || r.isFinished())
		{
			msg(p, rName + messages.get("race-in-progress"));
			return;
		}
		else if(r.maxPlayers() != -1 && r.getJoined().size() >= r.maxPlayers())
		{
			msg(p, rName + messages.get("race-full"));
			return;
		}

		// The player is recorded in the shared map before the race is told about them.
		playerRaces.put(p, r);
		msg(p, rName + messages.get("race-joined"));
		r.joinRace(p);
		
		if(r.spawn() != null)
		{
			// Any vehicle the player is riding is removed before teleporting, so a player can't
			// bring their own mount to the start.
			if(p.getVehicle() != null)
			{
				p.getVehicle().remove();
			}
			
			p.leaveVehicle();
			// The location is saved before the teleport so it is the player's real position and
			// not the spawn point.
			origLocations.put(p, p.getLocation());
			p.teleport(r.spawn());
			
			if(r.freeHorse())
			{
				// The free horse is spawned at the player's position after the teleport, which is
				// the race spawn. It is tamed and saddled, and the player is put on it as its
				// rider.
				Horse h = (Horse) p.getWorld().spawnEntity(p.getLocation(), EntityType.HORSE);
				h.setAdult();
				h.setTamed(true);
				h.setVariant(Horse.Variant.UNDEAD_HORSE);
				h.setStyle(Horse.Style.BLACK_DOTS);
				h.getInventory().setSaddle(new ItemStack(Material.SADDLE));
				h.setPassenger(p);
			}
		}

		// Debug console message
		if(debug) System.out.println("JOIN RACE - END OF METHOD");
	}

	public static void leaveRace(CommandSender sender)
	{
		// Debug console message
		if(debug) System.out.println("LEAVE RACE - CALLED");

		if(notAllowed(sender, false, true)) return;

		Player p = (Player) sender; // sender has already been established to be a Player object

		if(!playerRaces.containsKey(p))
		{
			msg(sender, messages.get("no-race-joined"));
			return;
		}

		// remove both ends the membership and returns the race, so the race gets its removeJoined
		// call using the same object.
		Race r = playerRaces.remove(p);
		msg(p, "&b" + r.name() + "&a " + messages.get("race-left"));
		r.removeJoined(p);
		
		// Only players who were teleported on joining have a saved location. Others just leave the
		// race where they stand.
		if(origLocations.containsKey(p))
		{
			if(p.isInsideVehicle())
			{
				// The vehicle is removed as well as ejected, so a free horse given by the race
				// does not stay in the world after the player leaves.
				Entity v = p.getVehicle();
				v.eject();
				v.remove();
			}
			
			// remove returns the saved location and clears the entry in the same step, so a later
			// leave does not teleport the player again.
			p.teleport(origLocations.remove(p));
		}

		// Debug console message
		if(debug) System.out.println("LEAVE RACE - END OF METHOD");
	}
	
	public static void spawnRace(CommandSender sender)
	{
		// Debug console message
		if(debug) System.out.println("SPAWN RACE - CALLED");

		if(notAllowed(sender, false, true)) return;

		Player p = (Player) sender; // sender has already been established to be a Player object

		if(!playerRaces.containsKey(p))
		{
			msg(sender, messages.get("no-race-joined"));
			return;
		}

		Race r = playerRaces.get(p);
		
		// Format full string of race
		String rName = "&b" + r.name() + "&a ";
		
		// Only a race that is racing is blocked here. A player may respawn while the race is
		// starting or finished.
		if(r.isRacing())
		{
			msg(p, rName + messages.get("race-in-progress"));
			return;
		}
		else if(r.spawn() == null)
		{
			msg(p, rName + messages.get("race-without-spawn"));
			return;
		}
		
		// The current mount is removed and replaced by a new free horse below. origLocations is
		// not touched, so leaving later still returns the player to where they stood before
		// joining.
		if(p.isInsideVehicle()) p.getVehicle().remove();
		
		p.leaveVehicle();
		p.teleport(r.spawn());
		
		if(r.freeHorse())
		{
			Horse h = (Horse) p.getWorld().spawnEntity(p.getLocation(), EntityType.HORSE);
			h.setAdult();
			h.setTamed(true);
			h.setVariant(Horse.Variant.UNDEAD_HORSE);
			h.setStyle(Horse.Style.BLACK_DOTS);
			h.getInventory().setSaddle(new ItemStack(Material.SADDLE));
			h.setPassenger(p);
		}
		
		msg(p, rName + messages.get("race-spawn"));

		// Debug console message
		if(debug) System.out.println("SPAWN RACE - END OF METHOD");
	}

	public static void startRace(CommandSender sender, String[] args)
	{
		// Debug console message
		if(debug) System.out.println("START RACE - CALLED");

		if(notAllowed(sender, true, false)) return;

		Race r = currentRace(sender, args, 1);
		if(r == null) return;

		// Format full string of race
		String rName = "&b" + r.name() + "&a ";

		// A race needs both a start and a finish line, and at least one joined racer, before its
		// start timer can begin.
		if(r.startLine() == null)
		{
			msg(sender, rName + "needs a start line.");
			return;
		}

		if(r.finishLine() == null)
		{
			msg(sender, rName + "needs a finish line.");
			return;
		}

		if(r.isRacing() || r.isFinished())
		{
			msg(sender, rName + messages.get("race-in-progress"));
			return;
		}

		if(r.getJoined().size() <= 0)
		{
			msg(sender, rName + messages.get("race-without-racers"));
			return;
		}
		
		// Hands control to the race's own timer. The race runs its start, its racing and its end
		// from there.
		r.startRaceTimer(4);
		
		// Debug console message
		if(debug) System.out.println("START RACE - END OF METHOD");
	}

	public static void endRace(CommandSender sender, String[] args)
	{
		// Debug console message
		if(debug) System.out.println("END RACE - CALLED");

		if(notAllowed(sender, true, false)) return;

		Race r = currentRace(sender, args, 1);
		if(r == null) return;

		// Racers in this race are informed by the race itself
		if(!(sender instanceof Player) || !r.getJoined().contains(sender))
		{
			msg(sender, "&b" + r.name() + "&a " + messages.get("race-finished"));
		}

		r.endRaceTimer(0);

		// Debug console message
		if(debug) System.out.println("END RACE - END OF METHOD");
	}

	// Kick player using partial name
	public static void kickPlayer(CommandSender sender, String[] args)
	{
		// Debug console message
		if(debug) System.out.println("KICK PLAYER - CALLED");

		// Cancel method if sender does not have admin access
		if(notAllowed(sender, true, false)) return;

		if(args.length < 2)
		{
			msg(sender, "&aPlease supply a &bplayer name.");
			return;
		}

		// Get player name (and the rest if separated by spaces)
		String playerName = args[1].toLowerCase();
		// The name is built in lowercase so it can be matched against lowercased display names.
		for(int i = 2; i < args.length; i++) playerName += " " + args[i].toLowerCase();

		// Find a player using supplied name and remove them from the race
		for(Player p : instance.getServer().getOnlinePlayers())
		{
			// The name is treated as a prefix of the display name, so "ste" matches "Steve". Only
			// the first online player that matches is handled, and the search then stops.
			if(p.getDisplayName().toLowerCase().startsWith(playerName))
			{
				if(playerRaces.containsKey(p))
				{
					// The race name is captured before leaveRace, because leaveRace removes the
					// player's entry from playerRaces.
					String rName = "&b" + playerRaces.get(p).name() + "&a ";
					// Going through leaveRace also returns the player to their saved location and
					// removes their mount.
					leaveRace(p);
					msg(p, rName + messages.get("race-kicked"));
					msg(sender, "&b" + p.getDisplayName() + "&a was kicked from &b" + rName);
				}
				else
				{
					msg(sender, "&b" + p.getDisplayName() + "&a is not in a race.");
				}

				return;
			}
		}

		// Player not found
		msg(sender, "&aPlayer &b" + playerName + "&a was not found.");

		// Debug console message
		if(debug) System.out.println("KICK PLAYER - END OF METHOD");
	}
	
	public static void setDefaultRace(CommandSender sender, String[] args)
	{
		if(debug) System.out.println("DEFAULT RACE - CALLED");
		
		if(notAllowed(sender, true, false)) return;
		
		// Offset 2 because the command is "set default <name>". With no name, the caller's joined
		// race or the current default is used.
		Race r = currentRace(sender, args, 2);
		if(r == null) return;
		
		defaultRace = r;
		customConfigs[3].getConfig().set("default", r.key());
		customConfigs[3].saveConfig();
		msg(sender, "&b" + r.name() + "&a is now default.");
		
		if(debug) System.out.println("DEFAULT RACE - END OF METHOD");
	}

	/*RACE SETTINGS
		-------------------------------------------------------------------------*/
	
	public static void setAutoStartTimer(CommandSender sender, String[] args)
	{
		if(debug) System.out.println("SET AUTO START TIMER - CALLED");
		
		if(notAllowed(sender, true, false)) return;
		
		// These commands take the form "set <setting> <number> [race name]". For example, "/rt set
		// minplayers 2 Big Loop" gives the number from args[2] and the name "Big Loop" from offset
		// 3.
		if(args.length < 3)
		{
			msg(sender, "Please provide a &bnumber.");
			return;
		}
		
		int autoStartTimer = 0;
		
		// Get the timer (as a number) from the arguments
		// Method parseInt can throw a NumberFormatException
		try
		{
			// The number is parsed before the race is looked up, so a bad number is reported even
			// when the race name is also wrong.
			autoStartTimer = Integer.parseInt(args[2]);
		}
		catch(NumberFormatException e)
		{
			msg(sender, "Invalid time number.");
			return;
		}
		
		Race r = currentRace(sender, args, 3);
		if(r == null) return;

		// The value is passed on as parsed, so zero and negative numbers reach the race unchanged.
		r.setAutoStartTimer(autoStartTimer);
		
		msg(sender, "&b" + r.name() + "&9 auto start timer:&b " + autoStartTimer + " seconds");
		
		if(debug) System.out.println("SET AUTO START TIMER - END OF METHOD");
	}
	
	public static void setAutoLeaveTimer(CommandSender sender, String[] args)
	{
		if(debug) System.out.println("SET AUTO LEAVE TIMER - CALLED");
		
		if(notAllowed(sender, true, false)) return;
	
		if(args.length < 3)
		{
			msg(sender, "Please provide a &bnumber.");
			return;
		}
		
		int autoLeaveTimer = 0; // initialized to avoid error
		
		// Get the timer (as a number) from the arguments
		// Method parseInt can throw a NumberFormatException
		try
		{
			autoLeaveTimer = Integer.parseInt(args[2]);
		}
		catch(NumberFormatException e)
		{
			msg(sender, "Invalid time number.");
			return;
		}
		
		Race r = currentRace(sender, args, 3);
		if(r == null) return;

		r.setAutoLeaveTimer(autoLeaveTimer);
		
		msg(sender, "&b" + r.name() + "&9 auto leave timer:&b " + autoLeaveTimer + " seconds");

		if(debug) System.out.println("SET AUTO LEAVE TIMER - END OF METHOD");
	}
	
	public static void setMinPlayers(CommandSender sender, String[] args)
	{
		if(debug) System.out.println("SET MIN PLAYERS - CALLED");
		
		if(notAllowed(sender, true, false)) return;
		
		if(args.length < 3)
		{
			msg(sender, "Please provide a &bnumber.");
			return;
		}
		
		int minPlayers = 0;
		
		// Get the players (as a number) from the arguments
		// Method parseInt can throw a NumberFormatException
		try
		{
			minPlayers = Integer.parseInt(args[2]);
		}
		catch(NumberFormatException e)
		{
			msg(sender, "Invalid players number.");
			return;
		}
		
		Race r = currentRace(sender, args, 3);
		if(r == null) return;

		r.setMinPlayers(minPlayers);
		
		msg(sender, "&b" + r.name() + "&9 minimum players:&b " + minPlayers);
		
		if(debug) System.out.println("SET MIN PLAYERS - END OF METHOD");
	}
	
	public static void setMaxPlayers(CommandSender sender, String[] args)
	{
		if(debug) System.out.println("SET MAX PLAYERS - CALLED");
		
		if(notAllowed(sender, true, false)) return;
		
		if(args.length < 3)
		{
			msg(sender, "Please provide a &bnumber.");
			return;
		}
		
		int maxPlayers = 0;
		
		// Get the players (as a number) from the arguments
		// Method parseInt can throw a NumberFormatException
		try
		{
			maxPlayers = Integer.parseInt(args[2]);
		}
		catch(NumberFormatException e)
		{
			msg(sender, "Invalid players number.");
			return;
		}
		
		Race r = currentRace(sender, args, 3);
		if(r == null) return;

		// The -1 that joinRace treats as having no cap can be stored through this command.
		r.setMaxPlayers(maxPlayers);
		
		msg(sender, "&b" + r.name() + "&9 maximum players:&b " + maxPlayers);
		
		if(debug) System.out.println("SET MAX PLAYERS - END OF METHOD");
	}
	
	public static void setRaceSpawn(CommandSender sender, String[] args)
	{
		if(debug) System.out.println("SET RACE SPAWN - CALLED");
		
		if(notAllowed(sender, true, true)) return;

		Player p = (Player) sender;
		Race r = currentRace(sender, args, 2);
		if(r == null) return;
		
		// The spawn is the admin's exact position, including where they are facing, at the moment
		// the command runs.
		r.setSpawn(p.getLocation());
		msg(p, "&b" + r.name() + "&a spawn set.");

		// Debug console message
		if(debug) System.out.println("SET RACE SPAWN - END OF METHOD");
	}

	public static void setStartLine(CommandSender sender, String[] args)
	{
		// Debug console message
		if(debug) System.out.println("SET START LINE - CALLED");

		if(notAllowed(sender, true, true)) return;

		Player p = (Player) sender;

		// Both corners must already be stored as metadata on the player under these keys before a
		// line can be made.
		if(!p.hasMetadata("start-block") || !p.hasMetadata("end-block"))
		{
			msg(p, "Please select both blocks first.");
			return;
		}

		// Each metadata key's first value is taken and cast to a Location.
		Location loc1 = (Location) p.getMetadata("start-block").get(0).value();
		Location loc2 = (Location) p.getMetadata("end-block").get(0).value();

		// Remove the metadata values after getting them
		p.removeMetadata("start-block", instance);
		p.removeMetadata("end-block", instance);

		// Worlds are compared by reference, which works because the server keeps one World object
		// per loaded world.
		if(loc1.getWorld() != loc2.getWorld())
		{
			msg(p, "Really dude. Set the blocks in the same world.");
			return;
		}
		
		Race r = currentRace(sender, args, 2);
		if(r == null) return;

		// Get arguments to create a RaceLine
		World startLineWorld = loc1.getWorld();
		// The corners are stored as min and max for each axis in the order x, y, z. For example,
		// (10, 64, -3) and (5, 66, -8) give [5, 10, 64, 66, -8, -3], whichever corner was picked
		// first.
		int startLine[] = new int[6];
		startLine[0] = Math.min(loc1.getBlockX(), loc2.getBlockX());
		startLine[1] = Math.max(loc1.getBlockX(), loc2.getBlockX());
		startLine[2] = Math.min(loc1.getBlockY(), loc2.getBlockY());
		startLine[3] = Math.max(loc1.getBlockY(), loc2.getBlockY());
		startLine[4] = Math.min(loc1.getBlockZ(), loc2.getBlockZ());
		startLine[5] = Math.max(loc1.getBlockZ(), loc2.getBlockZ());

		r.setStartLine(new RaceLine(startLineWorld, startLine));
		
		// The start line's blocks are filled with the default race's start-line material when one
		// is set, or with Race's built-in material otherwise.
		if(defaultRace != null && defaultRace.startLineMaterial() != null)
		{
			r.startLine().setBlocks(defaultRace.startLineMaterial());
		}
		else
		{
			r.startLine().setBlocks(Race.DEFAULT_START_LINE_MATERIAL);
		}

		msg(p, "&b" + r.name() + "&a start line set.");

		// Debug console message
		if(debug) System.out.println("SET START LINE - END OF METHOD");
	}

	public static void setFinishLine(CommandSender sender, String[] args)
	{
		// Debug console message
		if(debug) System.out.println("SET FINISH LINE - CALLED");

		if(notAllowed(sender, true, true)) return;

		Player p = (Player) sender;

		if(!p.hasMetadata("start-block") || !p.hasMetadata("end-block"))
		{
			msg(p, "Please select both blocks first.");
			return;
		}

		Location loc1 = (Location) p.getMetadata("start-block").get(0).value();
		Location loc2 = (Location) p.getMetadata("end-block").get(0).value();

		// Remove the metadata values after getting them
		p.removeMetadata("start-block", instance);
		p.removeMetadata("end-block", instance);

		if(loc1.getWorld() != loc2.getWorld())
		{
			msg(p, "Really dude. Set the blocks in the same world.");
			return;
		}
		
		Race r = currentRace(sender, args, 2);
		if(r == null) return;

		// Get arguments to create a RaceLine
		World finishLineWorld = loc1.getWorld();
		int finishLine[] = new int[6];
		finishLine[0] = Math.min(loc1.getBlockX(), loc2.getBlockX());
		finishLine[1] = Math.max(loc1.getBlockX(), loc2.getBlockX());
		finishLine[2] = Math.min(loc1.getBlockY(), loc2.getBlockY());
		finishLine[3] = Math.max(loc1.getBlockY(), loc2.getBlockY());
		finishLine[4] = Math.min(loc1.getBlockZ(), loc2.getBlockZ());
		finishLine[5] = Math.max(loc1.getBlockZ(), loc2.getBlockZ());

		// Unlike the start line, the finish line is stored without filling in any blocks.
		r.setFinishLine(new RaceLine(finishLineWorld, finishLine));

		msg(p, "&b" + r.name() + "&a finish line set.");

		// Debug console message
		if(debug) System.out.println("SET FINISH LINE - END OF METHOD");
	}
	
	public static void clearDefaultRace(CommandSender sender)
	{
		if(debug) System.out.println("CLEAR DEFAULT RACE - CALLED");
		
		if(notAllowed(sender, true, false)) return;
		
		if(defaultRace == null)
		{
			msg(sender, messages.get("no-default-race"));
			return;
		}
		
		// The message is sent before the field is cleared because it needs the default race's
		// name.
		msg(sender, "&b" + defaultRace.name() + "&b is no longer default.");
		
		defaultRace = null;
		// Stored as "(none)", as in deleteRace, so on the next load no race is chosen as default
		// through this entry.
		customConfigs[3].getConfig().set("default", "(none)");
		customConfigs[3].saveConfig();
		
		if(debug) System.out.println("CLEAR DEFAULT RACE - END OF METHOD");
	}
	
	public static void clearRaceSpawn(CommandSender sender, String[] args)
	{
		if(debug) System.out.println("CLEAR RACE SPAWN - CALLED");
		
		if(notAllowed(sender, true, false)) return;
		
		Race r = currentRace(sender, args, 2);
		if(r == null) return;
		
		r.clearSpawn();
		msg(sender, "&b" + r.name() + "&a spawn cleared.");

		// Debug console message
		if(debug) System.out.println("CLEAR RACE SPAWN - END OF METHOD");
	}
	
	public static void clearStartLine(CommandSender sender, String[] args)
	{
		// Debug console message
		if(debug) System.out.println("CLEAR START LINE - CALLED");

		if(notAllowed(sender, true, false)) return;
		
		Race r = currentRace(sender, args, 2);
		if(r == null) return;

		r.clearStartLine();
		msg(sender, "&b" + r.name() + "&a start line cleared.");

		// Debug console message
		if(debug) System.out.println("CLEAR START LINE - END OF METHOD");
	}
	
	public static void clearFinishLine(CommandSender sender, String[] args)
	{
		// Debug console message
		if(debug) System.out.println("CLEAR FINISH LINE - CALLED");

		if(notAllowed(sender, true, false)) return;
		
		Race r = currentRace(sender, args, 2);
		if(r == null) return;

		r.clearFinishLine();
		msg(sender, "&b" + r.name() + "&a finish line cleared.");

		// Debug console message
		if(debug) System.out.println("CLEAR FINISH LINE - END OF METHOD");
	}
	
	public static void toggleFreeHorse(CommandSender sender, String[] args)
	{
		// Debug console message
		if(debug) System.out.println("TOGGLE FREE HORSE - CALLED");
		
		if(notAllowed(sender, true, false)) return;
		
		Race r = currentRace(sender, args, 2);
		if(r == null) return;

		// Each toggle flips the current value, and the message reports the new state read back
		// from the race.
		r.toggleFreeHorse();
		
		if(r.freeHorse())
		{
			msg(sender, "&b" + r.name() + "&9 free horse:&a ON");
		}
		else
		{
			msg(sender, "&b" + r.name() + "&9 free horse:&c OFF");
		}

		// Debug console message
		if(debug) System.out.println("TOGGLE FREE HORSE - END OF METHOD");
	}

	public static void toggleAutoStart(CommandSender sender, String[] args)
	{
		// Debug console message
		if(debug) System.out.println("TOGGLE AUTO START - CALLED");
		
		if(notAllowed(sender, true, false)) return;
		
		Race r = currentRace(sender, args, 2);
		if(r == null) return;

		r.toggleAutoStart();
		
		if(r.autoStart())
		{
			msg(sender, "&b" + r.name() + "&9 auto start:&a ON");
		}
		else
		{
			msg(sender, "&b" + r.name() + "&9 auto start:&c OFF");
		}

		// Debug console message
		if(debug) System.out.println("TOGGLE AUTO START - END OF METHOD");
	}
	
	public static void toggleAutoLeave(CommandSender sender, String[] args)
	{
		// Debug console message
		if(debug) System.out.println("TOGGLE AUTO LEAVE - CALLED");
		
		if(notAllowed(sender, true, false)) return;
		
		Race r = currentRace(sender, args, 2);
		if(r == null) return;

		r.toggleAutoLeave();
		
		if(r.autoLeave())
		{
			msg(sender, "&b" + r.name() + "&9 auto leave:&a ON");
		}
		else
		{
			msg(sender, "&b" + r.name() + "&9 auto leave:&c OFF");
		}

		// Debug console message
		if(debug) System.out.println("TOGGLE AUTO LEAVE - END OF METHOD");
	}
	
	/**
	 * Picks a race in this order: the name given from offset onward, then the sender's joined
	 * race, then the default. It returns null once it has told the sender why nothing was found.
	 */
	public static Race currentRace(CommandSender sender, String[] args, int offset)
	{
		// If a name was not provided as an argument
		if(args.length <= offset)
		{
			// Use current player's joined race
			if(sender instanceof Player && playerRaces.containsKey(sender))
			{
				return playerRaces.get(sender);
			}
			// Or attempt to use default
			else if(defaultRace != null)
			{
				return defaultRace;
			}
			// If no default race exists etc.
			else
			{
				msg(sender, messages.get("no-default-race"));
				return null;
			}
		}

		String rName = args[offset];
		// The remaining arguments are joined with single spaces. The lookup itself is
		// case-insensitive because of the races comparator.
		for(int i = offset + 1; i < args.length; i++) rName += " " + args[i];

		if(!races.containsKey(rName))
		{
			msg(sender, "&b" + rName + "&9 " + messages.get("race-does-not-exist"));
		}

		// For an unknown name the warning is sent and races.get returns null, which the caller
		// takes as the signal to stop.
		return races.get(rName);
	}
	
	/*PLUGIN LOAD/RELOAD
		-------------------------------------------------------------------------*/

	public void reloadPlugin(CommandSender sender)
	{
		// Debug console message
		if(debug) System.out.println("[Race Tournaments] ** Reloading plugin... **");

		if(notAllowed(sender, true, false)) return;

		// This plugin's listeners are removed first, because loadPlugin registers new ones and the
		// old ones would otherwise stay active as well.
		HandlerList.unregisterAll(this);
		// loadPlugin replaces every shared map, so joined players, saved locations and times held
		// before the reload are not kept.
		loadPlugin();

		msg(sender, "&bRace Tournaments&9 reloaded.");

		// Debug console message
		if(debug) System.out.println("[Race Tournaments] ** Reloaded! **");
	}

	public void loadPlugin()
	{
		// The instance is set first because later steps and the static handlers reach the plugin
		// through it.
		instance = this;
		
		// Initialize Variables
		initVariables();

		// Initialize config.yml
		initConfig();

		// Debug console message
		if(debug) System.out.println("[Race Tournaments] ** Initializing messages.yml **");

		// Initialize messages.yml
		initMessages();

		// Debug console message
		if(debug) System.out.println("[Race Tournaments] ** Initializing help.yml **");

		// Initialize help.yml
		initHelp();
		
		// Debug console message
		if(debug) System.out.println("[Race Tournaments] ** Initializing races.yml **");

		// Initialize races.yml
		initRaces();
		
		// Debug console message
		if(debug) System.out.println("[Race Tournaments] ** Registering events **");

		// Listeners are registered last, after raceLineTool has been read from config.yml and the
		// races have been loaded.
		getServer().getPluginManager().registerEvents(new SetRaceLineListener(raceLineTool), this);
		getServer().getPluginManager().registerEvents(new PlayerQuitListener(), this);
		getServer().getPluginManager().registerEvents(new VehicleExitListener(), this);
	}
	
	private void initVariables()
	{
		customConfigs = new ConfigAccessor[configFileNames.length];
		for(int i = 0; i < configFileNames.length; i++)
		{
			customConfigs[i] = new ConfigAccessor(this, configFileNames[i]);
			// Each file is written out from the plugin's bundled defaults through ConfigAccessor
			// before any of its values are read.
			customConfigs[i].saveDefaultConfig();
		}

		races = new TreeMap<String, Race>(String.CASE_INSENSITIVE_ORDER);
		messages = new HashMap<String, String>();
		origLocations = new HashMap<Player, Location>();
		playerRaces = new HashMap<Player, Race>();
		playerTimes = new HashMap<Player, Long>();

		// Remove metadata values from all admins
		for(Player p : this.getServer().getOnlinePlayers())
		{
			if(p.hasPermission("racetournaments.admin"))
			{
				p.removeMetadata("start-block", this);
				p.removeMetadata("end-block", this);
			}
		}
		
		defaultRace = null;

		// A failed economy hook only logs a warning, and loading carries on with
		// Reward.initRewards.
		if(!Reward.setupEconomy())
		{
			this.getLogger().info("WARNING! Vault could not hook into your economy.");
		}
		
		Reward.initRewards();
	}
	
	private void initConfig()
	{
		debug = customConfigs[0].getConfig().getBoolean("debug");
		if(debug) System.out.println("[Race Tournaments] ** DEBUG MODE ENABLED! **");

		// The line-selection tool is read from config.yml as a numeric material id.
		raceLineTool = Material.getMaterial(customConfigs[0].getConfig().getInt("race-line-tool"));
		
		// instead of using a boolean, use a string that will be empty if there is no prefix
		// this way I can easily toggle the prefix for all messages with a single if statement
		if(customConfigs[0].getConfig().getBoolean("use-prefix"))
		{
			chatPrefix = customConfigs[0].getConfig().getString("chat-prefix");
		}
		else
		{
			chatPrefix = "";
		}
	}
	
	private void initMessages()
	{
		// Create a map of values at the ROOT of the configuration
		Map<String, Object> messageValues = customConfigs[1].getConfig().getValues(false);

		// Copy every value into the messages map as a string
		for(String key : messageValues.keySet()) messages.put(key, messageValues.get(key).toString());
	}
	
	private void initHelp()
	{
		help = customConfigs[2].getConfig().getStringList("help");
		adminHelp = customConfigs[2].getConfig().getStringList("admin-help");
		setHelp = customConfigs[2].getConfig().getStringList("set-help");
		clearHelp = customConfigs[2].getConfig().getStringList("clear-help");
		toggleHelp = customConfigs[2].getConfig().getStringList("toggle-help");
	}
	
	private void initRaces()
	{
		// The "default" entry holds the key of the default race, or "(none)" after a clear. It is
		// skipped as a race below.
		String defaultRaceKey = customConfigs[3].getConfig().getString("default");
		for(String key : customConfigs[3].getConfig().getKeys(false))
		{
			if(key.equals("default")) continue;
			
			ConfigurationSection cs = customConfigs[3].getConfig().getConfigurationSection(key);
			
			// Each race is loaded inside its own try, so one broken race is logged and skipped
			// while the rest still load.
			try
			{
				String name = cs.getString("name");
				boolean freeHorse = cs.getBoolean("free-horse");
				int minPlayers = cs.getInt("min-players");
				int maxPlayers = cs.getInt("max-players");
				boolean autoStart = cs.getBoolean("auto-start");
				boolean autoLeave = cs.getBoolean("auto-leave");
				int autoStartTimer = cs.getInt("auto-start-timer");
				int autoLeaveTimer = cs.getInt("auto-leave-timer");
				// The start-line material is read as a numeric material id, like the race-line
				// tool in initConfig.
				Material startLineMaterial = Material.getMaterial(cs.getInt("start-line-material"));
				// A missing or broken spawn gives null from loadLocation rather than failing the
				// race.
				Location spawn = loadLocation(3, key + ".spawn");
				RaceLine startLine = RaceLine.makeLine(cs.getString("start-line.world"), cs.getString("start-line.corners"));	
				RaceLine finishLine = RaceLine.makeLine(cs.getString("finish-line.world"), cs.getString("finish-line.corners"));
				
				HashMap<Integer, ArrayList<Reward>> rewardMap = new HashMap<Integer, ArrayList<Reward>>();
				// A race without a rewards section makes getConfigurationSection return null. This
				// throws the NullPointerException below, and the race is reported as incomplete.
				for(String rewardStr : cs.getConfigurationSection("rewards").getKeys(false))
				{
					// Map the placing name to its reward index
					int i;
					// Placing names map to slots: "1st" to 0, "2nd" to 1, "3rd" to 2 and "all" to
					// 3. Any other name goes to -1, so several unknown names overwrite one another
					// in that slot.
					switch(rewardStr.toLowerCase())
					{
						case "1st":
							i = 0;
							break;
						case "2nd":
							i = 1;
							break;
						case "3rd":
							i = 2;
							break;
						case "all":
							i = 3;
							break;
						default:
							i = -1;
							break;
					}
					
					rewardMap.put(i, Reward.raceRewardKeys((String) cs.get("rewards." + rewardStr)));
				}
				
				if(debug) System.out.println(name + " Rewards: " + rewardMap);
				
				Race r = new Race(key, name, freeHorse, minPlayers, maxPlayers, autoStart, autoLeave, autoStartTimer, autoLeaveTimer, spawn, startLine, finishLine, startLineMaterial, rewardMap);
				// Each loaded race is saved straight back, which writes its values in the form
				// saveRace uses.
				r.saveRace();
				// Races are indexed by the name stored in the file, not by the section key. Two
				// sections with the same name, ignoring case, leave only the later one in the map.
				races.put(name, r);

				// The default is matched on the section key, ignoring case, against the stored
				// default key.
				if(key.equalsIgnoreCase(defaultRaceKey))
				{
					defaultRace = r;
				}
			}
			catch(NullPointerException ex)
			{
				// Message about unhandled exception
				this.getLogger().info("WARNING! Some of your races are incomplete.");

				if(debug) ex.printStackTrace();
			}
			catch(NumberFormatException ex)
			{
				// Message about unhandled exception
				this.getLogger().info("WARNING! Some of your races contain invalid values.");

				if(debug) ex.printStackTrace();
			}
			catch(IndexOutOfBoundsException ex)
			{
				// Message about unhandled exception
				this.getLogger().info("WARNING! Some of your races caused an index out of bounds exception.");

				if(debug) ex.printStackTrace();
			}
		}
	}
	
	@Override
	public void onEnable()
	{
		loadPlugin();
	}

	/*COMMAND HANDLER
		-------------------------------------------------------------------------*/

	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
	{
		// Do nothing if command's name is not correct
		if(!cmd.getName().toLowerCase().equals("rt")) return false;

		// Cancel method if user does not have user access
		if(!sender.hasPermission("racetournaments.user"))
		{
			msg(sender, messages.get("no-user"));
			return true;
		}

		// If args were not given, default to help page 1
		if(args.length == 0)
		{
			// An empty args array makes showHelp use page 1.
			showHelp(sender, args);
			return true;
		}

		String rtcmd = args[0].toLowerCase();

		String subcmd = "";
		// The second argument picks the action under set, clear and toggle. It is empty when
		// missing, which matches no case and falls through to the group's help.
		if(args.length >= 2) subcmd = args[1].toLowerCase();

		switch(rtcmd)
		{
			// General Commands
			case "help": showHelp(sender, args); return true;
			case "reload": reloadPlugin(sender); return true;
			case "create": createRace(sender, args); return true;
			case "delete": deleteRace(sender, args); return true;
			case "list": showRaces(sender); return true;
			case "race": showRace(sender, args); return true;
			case "me": showMe(sender); return true;
			// Race Viewing Commands
			case "winners": showWinners(sender, args); return true;
			case "racers": showRacers(sender, args); return true;
			// Basic Race Commands
			case "join": joinRace(sender, args); return true;
			case "leave": leaveRace(sender); return true;
			case "spawn": spawnRace(sender); return true;
			case "start": startRace(sender, args); return true;
			case "end": endRace(sender, args); return true;
			case "kick": kickPlayer(sender, args); return true;
			// RT Set Commands
			case "set": 
			{
				switch(subcmd)
				{
					case "spawn": setRaceSpawn(sender, args); return true;
					case "start": setStartLine(sender, args); return true;
					case "finish": setFinishLine(sender, args); return true;
					// Set Race Settings Commands
					case "autostarttimer": setAutoStartTimer(sender, args); return true;
					case "autoleavetimer": setAutoLeaveTimer(sender, args); return true;
					case "minplayers": setMinPlayers(sender, args); return true;
					case "maxplayers": setMaxPlayers(sender, args); return true;
					case "default": setDefaultRace(sender, args); return true;
				}

				// An unknown or missing set action shows the set help. That help is itself limited
				// to admins through notAllowed.
				showSetHelp(sender);
				return true;
			}
			// RT Clear Commands
			case "clear": 
			{
				switch(subcmd)
				{
					case "spawn": clearRaceSpawn(sender, args); return true;
					case "start": clearStartLine(sender, args); return true;
					case "finish": clearFinishLine(sender, args); return true;
					case "default": clearDefaultRace(sender); return true;
				}

				showClearHelp(sender);
				return true;
			}
			// Toggle Commands
			case "toggle":
			{
				switch(subcmd)
				{
					case "horse": toggleFreeHorse(sender, args); return true;
					case "autostart": toggleAutoStart(sender, args); return true;
					case "autoleave": toggleAutoLeave(sender, args); return true;
				}

				showToggleHelp(sender);
				return true;
			}
		}

		// Default message for invalid command
		msg(sender, "Invalid command.");
		return true;
	}
}
