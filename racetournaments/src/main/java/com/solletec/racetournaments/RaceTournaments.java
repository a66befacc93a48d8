/*
 * Runs a Bukkit race plugin whose whole state lives in static fields: the race list, the default
 * race, and maps of each player's joined race, saved location and last time. onCommand lowercases
 * the first argument, and for clear, set and toggle also the second, then dispatches to a static
 * handler. Most handlers check the admin permission, resolve a race through findCurrentRace,
 * change a Race or the player maps, and reply through formatMessage. loadPlugin must run before
 * any handler, because it builds the maps, reads the four YAML files and registers the listeners.
 * reloadPlugin unregisters the listeners and runs loadPlugin again.
 */
package com.solletec.racetournaments;

import com.solletec.configaccessor.ConfigAccessor;
import com.solletec.horsemodifier.HorseModifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A race plugin for Minecraft servers.
 */
public class RaceTournaments extends JavaPlugin
{
    // Each of the files exported from the plugin.
    private final static String[] configFileNames = { "config.yml", "messages.yml", "help.yml", "races.yml" };
    // Item used to select the corner blocks of a race line.
    private static int raceLineTool;
    // Block type placed along the start line of a race.
    private static int startLineBlock;
    // List of races that can be joined.
    private static ArrayList<Race> races;
    // Separate configs that run the plugin.
    private static ConfigAccessor[] customConfigs;
    // HashMap of messages managed in the messages.yml.
    private static HashMap<String, String> messages;
    // Current races of each player.
    private static HashMap<UUID, String> playerRaces;
    // Original locations of the players that joined a race.
    private static HashMap<UUID, Location> originalLocations;
    // Records of each player's last race time.
    private static HashMap<UUID, Long> playerTimes;
    // Help commands displayed through /rt help <page>
    private static List<String> help;
    // Admin help commands displayed through /rt help <page> as a racetournaments.admin
    private static List<String> adminHelp;
    // Help displayed for /rt set
    private static List<String> setHelp;
    // Help displayed for /rt clear
    private static List<String> clearHelp;
    // Help displayed for /rt toggle
    private static List<String> toggleHelp;
    // Bukkit instance of the plugin mostly there for metadata removals.
    private static RaceTournaments instance;
    // Default race for when a user does not select a track.
    private static Race defaultRace;
    // Prefix on all chat messages.
    private static String chatPrefix;

    // ============================
    // "Getter" Functions
    // ============================
    /**
     * Get start block for all racing lines.
     * 
     * @return int
     */
    public static int getStartLineBlock() 
    {
        // Read from "start-line-block" in config.yml by loadPlugin; setStartLine passes it to the
        // new start line's setBlocks, while the finish line never receives it.
        return startLineBlock;
    }

    /**
     * Get individual plugin configs.
     * 
     * @return ConfigAccessor[]
     */
    public static ConfigAccessor[] getCustomConfigs()
    {
        // The index order follows configFileNames: 0 is config.yml, 1 messages.yml, 2 help.yml and
        // 3 races.yml. That is why every race write here goes through index 3 followed by
        // saveConfig.
        return customConfigs;
    }

    /**
     * Get a Location object saved in the plugin.
     * 
     * @param int index
     * @param String key
     * @return Location
     */
    public static Location loadLocation(int index, String key)
    {
        // Any failure, such as a missing section leaving l null or a world name that matches no
        // loaded world, ends in the catch and returns null. Callers therefore read null as "no
        // location"; loadPlugin relies on this so that a race without a spawn section loads with a
        // null spawn.
        try {
            ConfigurationSection l = customConfigs[index].getConfig().getConfigurationSection(key);
            // A missing "world" entry falls back to the empty string instead of null, so the
            // lookup itself does not throw; an unmatched name leaves w null for the check below.
            World w = Bukkit.getWorld(l.getString("world", ""));
            double x = l.getDouble("x");
            double y = l.getDouble("y");
            double z = l.getDouble("z");
            // Yaw and pitch are stored as YAML doubles and narrowed here to the float type the
            // Location constructor takes.
            float yaw = (float) l.getDouble("yaw");
            float pitch = (float) l.getDouble("pitch");
            // The world is checked only after every number is read, and the exception thrown here
            // is caught below, so its only effect is the null return.
            if (w == null) {
                throw new IllegalStateException("World was not found.");
            }
            return new Location(w, x, y, z, yaw, pitch);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Get all messages in the plugin.
     * 
     * @return HashMap<String, String>
     */
    public static HashMap<String, String> getMessages() 
    {
        // Returns the shared map itself, not a copy, so any caller's change is seen by every
        // handler. Each loadPlugin run replaces it with a fresh map filled from messages.yml.
        return messages;
    }

    /**
     * Get current races for all players.
     * 
     * @return HashMap<UUID, String>
     */
    public static HashMap<UUID, String> getPlayerRaces()
    {
        // Returns the live map, whose values are race display names rather than keys; joinRace
        // adds to it and leaveRace removes from it, and loadPlugin replaces it with an empty map.
        return playerRaces;
    }

    /**
     * Get all player times.
     * 
     * @return HashMap<UUID, Long>
     */
    public static HashMap<UUID, Long> getPlayerTimes()
    {
        // Values are treated as milliseconds: displayMe and displayWinners divide by 1000 for
        // seconds, so 42500 shows as 42.5s.
        return playerTimes;
    }

    /**
     * Get the default race
     * 
     * @return Race
     */
    public static Race getDefaultRace()
    {
        // Null until a default is loaded or set, and null again after clearDefaultRace, or after
        // deleteRace removes the race that was the default.
        return defaultRace;
    }

    /**
     * Find a race by name.
     * 
     * @param String raceName
     * @return Race
     */
    public static Race findRace(String raceName)
    {
        // Linear search by display name, ignoring case, so "big loop" finds "Big Loop"; the first
        // match in list order wins, and null means no race has that name.
        for (Race r: races) {
            if (r.getName().equalsIgnoreCase(raceName)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Get the plugin instance, mostly for metadata.
     * 
     * @return RaceTournaments
     */
    public static RaceTournaments getInstance()
    {
        return instance;
    }

    // ============================
    // "Display" Functions
    // ============================
    /**
     * Format a message with the chat prefix, the race name and color codes.
     * 
     * @param String message
     * @param String raceName
     * 
     * @return String
     */
    public static String formatMessage(String message, String raceName)
    {
        // A message blanked to "" in messages.yml produces "" without the prefix, so the sender
        // does not get a line holding only the prefix.
        if (message.equals("")) {
            return "";
        }
        // The prefix is joined before the colour codes are translated, so "&" codes in chat-prefix
        // work too. For example, prefix "&6[RT] ", message "&b<race>&a created." and race "Big
        // Loop" give "§6[RT] §bBig Loop§a created.".
        return ChatColor.translateAlternateColorCodes('&', chatPrefix + message.replace("<race>", raceName));
    }

    /**
     * Display paginated help message to the player.
     * 
     * @return void
     */
    public static void displayHelp(CommandSender sender, String[] args)
    {
        // args[0] is "help", so the page number is args[1]. When onCommand passes an empty array,
        // the length check fails and page 1 is shown.
        int page = 1;
        if (args.length >= 2) {
            try {
                page = Integer.parseInt(args[1]);
            } catch (NumberFormatException ex) {
                sender.sendMessage(formatMessage("Invalid page number.", ""));
                return;
            }
        }

        // User entries come first and admin entries are appended only for admins, so admin
        // commands fill the later pages.
        ArrayList<String> customHelp = new ArrayList<String>();
        for (String command: help) {
            customHelp.add(command);
        }
        if (sender.hasPermission("racetournaments.admin")) {
            for (String command: adminHelp) {
                customHelp.add(command);
            }
        }

        // Ceiling division into pages of 8 lines: 17 entries give 2 full pages plus 1 for the
        // remainder, 3 in all. An empty list gives 0 pages, so every page number is reported as
        // missing.
        int maxPages = (customHelp.size() / 8);
        if ((customHelp.size() % 8) > 0) {
            maxPages++;
        }

        if (page > 0 && page <= maxPages) {
            // The page number becomes the exclusive end index. Page 2 becomes 16, so the loop
            // covers indices 8 to 15.
            page *= 8;
            for (int i = (page - 8); i < page; i++) {
                // The start index is always a multiple of 8, so this is true only on the first
                // pass, and the header is sent once per page; page / 8 recovers the number shown.
                if (i % 8 == 0) {
                    sender.sendMessage("");
                    sender.sendMessage(formatMessage("&aHelp Page " + (page / 8) + ": ", ""));
                }
                // The last page may hold fewer than 8 entries; indices past the list end are
                // skipped rather than read.
                if (i < customHelp.size()) {
                    // Passing "<race>" as the race name replaces the placeholder with itself, so
                    // help text keeps its "<race>" markers unchanged.
                    sender.sendMessage(formatMessage(customHelp.get(i), "<race>"));
                }
            }
        } else {
            sender.sendMessage(formatMessage("Page does not exist.", ""));
        }
    }

    /**
     * Display the set command list.
     * 
     * @return void
     */
    public static void displaySetHelp(CommandSender sender)
    {
        if (!sender.hasPermission("racetournaments.admin")) {
            sender.sendMessage(formatMessage(messages.get("no-admin"), ""));
            return;
        }
        // Each line of the set-help list from help.yml is sent in order with the prefix and colour
        // codes applied.
        for (String command: setHelp) {
            sender.sendMessage(formatMessage(command, ""));
        }
    }

    /**
     * Display the clear command list.
     * 
     * @return void
     */
    public static void displayClearHelp(CommandSender sender)
    {
        if (!sender.hasPermission("racetournaments.admin")) {
            sender.sendMessage(formatMessage(messages.get("no-admin"), ""));
            return;
        }
        // Sends the clear-help list from help.yml line by line, with the same admin guard as
        // displaySetHelp.
        for (String command: clearHelp) {
            sender.sendMessage(formatMessage(command, ""));
        }
    }

    /**
     * Display the toggle command list.
     * 
     * @return void
     */
    public static void displayToggleHelp(CommandSender sender)
    {
        if (!sender.hasPermission("racetournaments.admin")) {
            sender.sendMessage(formatMessage(messages.get("no-admin"), ""));
            return;
        }
        // Sends the toggle-help list from help.yml line by line, with the same admin guard as
        // displaySetHelp.
        for (String command: toggleHelp) {
            sender.sendMessage(formatMessage(command, ""));
        }
    }

    /**
     * Display a race's settings and start/finish lines.
     * 
     * @param CommandSender sender
     * 
     * @return void
     */
    public static void displayRace(CommandSender sender, String[] args)
    {
        // With offset 1, everything after "race" is the name, so "/rt race Big Loop" looks up "Big
        // Loop". With no name, the player's joined race is used, then the default race.
        Race r = findCurrentRace(sender, args, 1);
        if (r == null) {
            return;
        }
        String requirements = "";
        // The default race is recognised by key, not by name or by object identity.
        if (defaultRace != null && r.getKey().equals(defaultRace.getKey())) {
            requirements += " &7(default)";
        }
        // At most one "needs" suffix is added: both lines missing, only start missing, or only
        // finish missing; a race with both lines gets none.
        if (r.getStartLine() == null && r.getFinishLine() == null) {
            requirements += " (needs start/finish)";
        } else if (r.getStartLine() == null) {
            requirements += " (needs start)";
        } else if (r.getFinishLine() == null) {
            requirements += " (needs finish)";
        }

        sender.sendMessage("");
        // The name goes in through the <race> placeholder so it takes the &b colour set just
        // before it.
        sender.sendMessage(formatMessage("&aName: &b<race>&7" + requirements, r.getName()));
        sender.sendMessage("");
        sender.sendMessage(formatMessage("&aFree Horse:&7 " + r.freeHorse(), ""));
        sender.sendMessage(formatMessage("&aMiniumum Players:&b " + r.getMinPlayers(), ""));
        sender.sendMessage(formatMessage("&aMaximum Players:&b " + r.getMaxPlayers(), ""));
        sender.sendMessage("");
        sender.sendMessage(formatMessage("&aAuto Start/Leave:&7 " + r.autoStart() + " / " + r.autoLeave(), ""));
        sender.sendMessage(formatMessage("&aAuto Start/Leave Timer:&b " + r.getAutoStartTimer() + " / " + r.getAutoLeaveTimer() + " seconds", ""));
        sender.sendMessage("");
    }

    /**
     * Display a player's race stats.
     * 
     * @return void
     */
    public static void displayMe(CommandSender sender)
    {
        // The stats are keyed by a player's UUID, so the console gets the player-only message.
        if (!(sender instanceof Player)) {
            sender.sendMessage(formatMessage(messages.get("player-only-command"), ""));
            return;
        }
        Player p = (Player) sender;

        String raceName = "(none)";
        String raceStatus = "(none)";
        if (playerRaces.containsKey(p.getUniqueId())) {
            // playerRaces stores the display name, which findRace turns back into the Race to read
            // its state.
            raceName = playerRaces.get(p.getUniqueId());

            Race r = findRace(raceName);
            // "Waiting" is the fallback; isStarted is checked before isRacing and isFinished, and
            // the first true flag sets the text.
            raceStatus = "Waiting for players.";
            if (r.isStarted()) {
                raceStatus = "Starting soon.";
            } else if (r.isRacing()) {
                raceStatus = "Race in progress.";
            } else if (r.isFinished()) {
                raceStatus = "Race is finished.";
            }
        }

        // Stays 0 when no time is recorded, which shows as "0.0s".
        float raceTime= 0;
        if (playerTimes.containsKey(p.getUniqueId())) {
            // The stored milliseconds become float seconds, so 61500 is shown as 61.5.
            raceTime = (playerTimes.get(p.getUniqueId()) / 1000.0f);
        }

        p.sendMessage("");
        p.sendMessage(formatMessage("&aPlayer Stats: ", ""));
        p.sendMessage("");
        p.sendMessage(formatMessage("&bCurrent Race:&7 <race>", raceName));
        p.sendMessage(formatMessage("&bRace Status:&7 " + raceStatus, ""));
        p.sendMessage("");
        p.sendMessage(formatMessage("&bLast Race Time:&7 " + raceTime + "s", ""));
    }

    /**
     * Create a race.
     * 
     * @param CommandSender sender
     * @param String[] args
     * 
     * @return void
     */
    public static void createRace(CommandSender sender, String[] args)
    {
        if (!sender.hasPermission("racetournaments.admin")) {
            sender.sendMessage(formatMessage(messages.get("no-admin"), ""));
            return;
        }
        // args[0] is "create", so at least one more word is needed for the name.
        if (args.length < 2) {
            sender.sendMessage(formatMessage("&bRace Name&9 Required.", ""));
            return;
        }

        // Every word after "create" is joined with single spaces, so "/rt create Big Loop" gives
        // "Big Loop".
        String raceName = args[1];
        for (int i = 2; i < args.length; i++) {
            raceName += " " + args[i];
        }
        // The key is the lower-case name with spaces replaced by hyphens. "Big Loop" becomes
        // "big-loop", so a name whose key another race or the "default" setting holds, such as
        // "Big-Loop", is refused.
        String raceKey = raceName.toLowerCase().replace(" ", "-");
        boolean keyTaken = raceKey.equals("default");
        for (Race r: races) {
            keyTaken = keyTaken || r.getKey().equals(raceKey);
        }
        // findRace also refuses a name that differs from an existing one only in case, and
        // keyTaken covers names that differ only in spaces versus hyphens.
        if (findRace(raceName) != null || keyTaken) {
            sender.sendMessage(formatMessage("&b<race>&a already exists!", raceName));
            return;
        }

        Race race;
        // The first race created while no default exists gets fixed settings: no free horse,
        // minimum 3, maximum 10, auto start and auto leave off, both timers 0, and no spawn or
        // lines. It becomes the default, and races.yml is saved at once.
        if (defaultRace == null) {
            race = new Race(raceKey, raceName, false, 3, 10, false, false, 0, 0, null, null, null);
            defaultRace = race;

            customConfigs[3].getConfig().set("default", race.getKey());
            customConfigs[3].saveConfig();
            sender.sendMessage(formatMessage("&b<race>&a is now default.", race.getName()));
        } else {
            // Later races copy the default race's horse, player limits, auto flags and timers, but
            // never its spawn or lines, which stay null until set.
            race = new Race(raceKey, raceName, defaultRace.freeHorse(), defaultRace.getMinPlayers(),
                defaultRace.getMaxPlayers(), defaultRace.autoStart(), defaultRace.autoLeave(),
                defaultRace.getAutoStartTimer(), defaultRace.getAutoLeaveTimer(), null, null, null);
        }
        races.add(race);

        // An empty section is created under the key before the race's own saveRace call writes its
        // values.
        getCustomConfigs()[3].getConfig().createSection(raceKey);
        race.saveRace();
        sender.sendMessage(formatMessage("&b<race>&a created.", raceName));

        // joinRace reads the race name from index 1 just as this method did, so a player creator
        // is joined to the race just made.
        if (sender instanceof Player) {
            joinRace(sender, args);
        }
    }
    
    /**
     * Delete a race.
     * 
     * @param CommandSender sender
     * @param String[] args
     * 
     * @return void
     */
    public static void deleteRace(CommandSender sender, String[] args)
    {
        if (!sender.hasPermission("racetournaments.admin")) {
            sender.sendMessage(formatMessage(messages.get("no-admin"), ""));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(formatMessage("&bRace Name&9 Required.", ""));
            return;
        }

        // Joins the words after "delete" into one name, the same way createRace does.
        String raceName = args[1];
        for (int i = 2; i < args.length; i++) {
            raceName += " " + args[i];
        }

        Race race = findRace(raceName);
        if (race == null) {
            sender.sendMessage(formatMessage(messages.get("race-does-not-exist"), raceName));
            return;
        }
        // A running countdown or race is stopped, and the race ends at once, while its players can
        // still find it to leave it.
        race.endRaceTimer(0);
        race.getRaceTask().cancel();
        race.endRace();
        races.remove(race);

        // When the deleted race was the default, the default is cleared in memory and "(none)" is
        // written in races.yml.
        if (defaultRace != null && race.getKey().equals(defaultRace.getKey())) {
            defaultRace = null;
            customConfigs[3].getConfig().set("default", "(none)");
        }

        // Setting the key to null removes the race's whole section, and a single saveConfig writes
        // both this and any default change.
        customConfigs[3].getConfig().set(race.getKey(), null);
        customConfigs[3].saveConfig();
        sender.sendMessage(formatMessage("&b<race>&a deleted.", race.getName()));
    }

    /**
     * Display a list of configured races.
     * 
     * @param CommandSender sender
     * 
     * @return void
     */
    public static void displayRaces(CommandSender sender)
    {
        // An empty race list gets the no-races-yet message instead of an empty heading.
        if (races.size() <= 0) {
            sender.sendMessage(formatMessage(messages.get("no-races-yet"), ""));
            return;
        }

        sender.sendMessage("");
        sender.sendMessage(formatMessage("&aRaces:", ""));

        for (Race r: races) {
            String requirements = "";
            // Uses the same suffix rules as displayRace, so both listings agree on which races
            // lack lines.
            if (defaultRace != null && r.getKey().equals(defaultRace.getKey())) {
                requirements += " (default)";
            }
            if (r.getStartLine() == null && r.getFinishLine() == null) {
                requirements += " (needs start/finish)";
            } else if (r.getStartLine() == null) {
                requirements += " (needs start)";
            } else if (r.getFinishLine() == null) {
                requirements += " (needs finish)";
            }

            sender.sendMessage(formatMessage("&b- <race>&7" + requirements, r.getName()));
        }
    }

    /**
     * Display a list of joined players.
     * 
     * @param CommandSender sender
     * @param String[] args
     * 
     * @return void
     */
    public static void displayRacers(CommandSender sender, String[] args)
    {
        // Offset 1 lets "/rt racers Big Loop" name a race; without one, the player's own race or
        // the default is used.
        Race race = findCurrentRace(sender, args, 1);
        if (race == null) {
            return;
        }

        // Nobody joined gets the race-without-racers message instead of an empty list.
        if (race.getJoined().size() <= 0) {
            sender.sendMessage(formatMessage(messages.get("race-without-racers"), race.getName()));
            return;
        }

        sender.sendMessage("");
        sender.sendMessage(formatMessage("&aRacers:", ""));

        for (Player racer: race.getJoined()) {
            sender.sendMessage(formatMessage("&b- " + racer.getDisplayName(), ""));
        }
    }

    /**
     * Display a list of winners.
     * 
     * @param CommandSender sender
     * @param String[] args
     * 
     * @return void
     */
    public static void displayWinners(CommandSender sender, String[] args)
    {
        Race race = findCurrentRace(sender, args, 1);
        if (race == null) {
            return;
        }

        // Winners are refused while the race is running, so a partly filled list is never shown.
        if (race.isRacing()) {
            sender.sendMessage(formatMessage(messages.get("race-in-progress"), race.getName()));
            return;
        }
        ArrayList<Player> tempWinners = race.getWinners();

        if (tempWinners.size() <= 0) {
            sender.sendMessage(formatMessage(messages.get("race-without-winners"), race.getName()));
            return;
        }

        sender.sendMessage("");
        sender.sendMessage(formatMessage("&aWinners:", ""));

        // Ranks start at 1 from list position. A winner stored with 42500 ms is shown as "1. -
        // <name> (42.5s)".
        for (int i = 0; i < tempWinners.size(); i++) {
            Player winner = tempWinners.get(i);
            sender.sendMessage(formatMessage("&b" + (i + 1) + ". - " + winner.getDisplayName() + " &7(" 
                + (playerTimes.get(winner.getUniqueId()) / 1000.0f) + "s)", ""));
        }
    }

    /**
     * Set a player to join a race.
     * 
     * @param CommandSender sender
     * @param String[] args
     * 
     * @return void
     */
    public static void joinRace(CommandSender sender, String[] args)
    {
        // Joining needs a Player to record, teleport and mount, so console senders are stopped
        // here.
        if (!(sender instanceof Player)) {
            sender.sendMessage(formatMessage(messages.get("player-only-command"), ""));
            return;
        }
        Player p = (Player) sender;
        Race race = findCurrentRace(sender, args, 1);
        if (race == null) {
            return;
        }

        // A player holds one race at a time; the reply tells apart re-joining the same race,
        // compared by name ignoring case, from trying a second race.
        if (playerRaces.containsKey(p.getUniqueId())) {
            if (playerRaces.get(p.getUniqueId()).equalsIgnoreCase(race.getName())) {
                p.sendMessage(formatMessage(messages.get("race-joined-already"), race.getName()));
            } else {
                p.sendMessage(formatMessage(messages.get("race-joined-other-race"), race.getName()));
            }
            return;
        }
        // Joining is allowed while waiting or during the countdown, but not once the race runs or
        // has finished.
        if (race.isRacing() || race.isFinished()) {
            sender.sendMessage(formatMessage(messages.get("race-in-progress"), race.getName()));
            return;
        }
        // A maximum of -1 means no cap. With a maximum of 10, the eleventh player is refused once
        // 10 have joined.
        if (race.getMaxPlayers() != -1 && race.getJoined().size() >= race.getMaxPlayers()) {
            p.sendMessage(formatMessage(messages.get("race-full"), race.getName()));
            return;
        }

        // The name is recorded in playerRaces before Race.joinRace, so the map and the race agree
        // about the player from this point on.
        playerRaces.put(p.getUniqueId(), race.getName());
        p.sendMessage(formatMessage(messages.get("race-joined"), race.getName()));
        race.joinRace(p);

        // Teleport, location saving and horse only happen when the race has a spawn; without one,
        // the player joins where they stand.
        if (race.getSpawn() != null) {
            if (p.getVehicle() != null) {
                // The ridden entity is removed, not just dismounted, so a horse or cart is not
                // left behind at the old spot.
                p.getVehicle().remove();
            }
            p.leaveVehicle();
            // The location is saved only here, in the spawn case, and leaveRace teleports back
            // only when an entry exists.
            originalLocations.put(p.getUniqueId(), p.getLocation());
            p.teleport(race.getSpawn());

            // Add a horse during the spawn teleport.
            if (race.freeHorse() == true) {
                HorseModifier hm = HorseModifier.spawn(p.getLocation());
                // Math.random() is in [0, 1), so multiplying by the variant count and truncating
                // gives an index from 0 to count minus 1, each variant equally likely.
                hm.setVariant(HorseModifier.HorseVariant.values()[(int) (Math.random() * HorseModifier.HorseVariant.values().length)]);
                hm.setTamed(true);
                hm.setSaddled(true);
                LivingEntity horse = hm.getHorse();
                // The player is seated on the tamed, saddled horse, which is named after their
                // display name.
                horse.setPassenger(p);
                horse.setCustomName(p.getDisplayName() + "'s Horse");
            }
        }
    }

    /**
     * Set a player to leave a race.
     * 
     * @param CommandSender sender
     * 
     * @return void
     */
    public static void leaveRace(CommandSender sender)
    {
        if (!(sender instanceof Player)) {
            sender.sendMessage(formatMessage(messages.get("player-only-command"), ""));
            return;
        }
        Player p = (Player) sender;
        // Without an entry in playerRaces there is nothing to leave.
        if (!playerRaces.containsKey(p.getUniqueId())) {
            sender.sendMessage(formatMessage(messages.get("no-race-joined"), ""));
            return;
        }

        // remove returns the stored name and drops the membership at once, before the Race itself
        // is updated.
        String raceName = playerRaces.remove(p.getUniqueId());
        p.sendMessage(formatMessage(messages.get("race-left"), raceName));

        Race r = findRace(raceName);
        r.removeJoined(p);
        // During the countdown, falling to or below the minimum ends the race: with a minimum of 3
        // and 4 joined, one leaving leaves 3, and 3 <= 3 holds. A finished race with nobody left
        // also ends.
        if ((r.isStarted() && r.getJoined().size() <= r.getMinPlayers()) ||
            (r.isFinished() && r.getJoined().size() <= 0)) {
            r.endRaceTimer(0);
        } else if (r.isRacing()) {
            // While racing, the player also leaves the racer list, and the race ends once that
            // list is empty.
            r.removeRacer(p);
            if (r.getRacers().size() <= 0) {
                r.endRaceTimer(0);
            }
        }

        // Only players teleported in by joinRace have a saved location; removing the entry here
        // both reads it and clears it.
        if (originalLocations.containsKey(p.getUniqueId())) {
            if (p.isInsideVehicle()) {
                p.getVehicle().remove();
            }
            p.leaveVehicle();
            p.teleport(originalLocations.remove(p.getUniqueId()));
        }
    }

    /**
     * Teleport a player to the spawn of their joined race.
     * 
     * @param CommandSender sender
     * 
     * @return void
     */
    public static void spawnRace(CommandSender sender) 
    {
        if (!(sender instanceof Player)) {
            sender.sendMessage(formatMessage(messages.get("player-only-command"), ""));
            return;
        }
        Player p = (Player) sender;
        
        if (!playerRaces.containsKey(p.getUniqueId())) {
            sender.sendMessage(formatMessage(messages.get("no-race-joined"), ""));
            return;
        }
        // The stored name is read without removing it, so the player stays in the race.
        String raceName = playerRaces.get(p.getUniqueId());

        Race r = findRace(raceName);
        // Teleporting to spawn is refused only while the race runs; waiting, countdown and
        // finished races allow it.
        if (r.isRacing()) {
            p.sendMessage(formatMessage(messages.get("race-in-progress"), raceName));
            return;
        }
        if (r.getSpawn() == null) {
            p.sendMessage(formatMessage(messages.get("race-without-spawn"), raceName));
            return;
        }

        // Any vehicle is removed before the teleport, the same way joinRace does it, so the new
        // horse below is the only one.
        if (p.isInsideVehicle()) {
            p.getVehicle().remove();
        }
        p.leaveVehicle();
        p.teleport(r.getSpawn());

        // Add a horse during the spawn teleport.
        if (r.freeHorse() == true) {
            HorseModifier hm = HorseModifier.spawn(p.getLocation());
            hm.setVariant(HorseModifier.HorseVariant.values()[(int) (Math.random() * HorseModifier.HorseVariant.values().length)]);
            hm.setTamed(true);
            hm.setSaddled(true);
            LivingEntity horse = hm.getHorse();
            horse.setPassenger(p);
            horse.setCustomName(p.getDisplayName() + "'s Horse");
        }

        // The confirmation is sent last, after the teleport and any horse spawn.
        p.sendMessage(formatMessage(messages.get("race-spawn"), raceName));
    }

    /**
     * Start a race and its countdown.
     * 
     * @param CommandSender sender
     * 
     * @return void
     */
    public static void startRace(CommandSender sender, String[] args)
    {
        if (!sender.hasPermission("racetournaments.admin")) {
            sender.sendMessage(formatMessage(messages.get("no-admin"), ""));
            return;
        }
        // Offset 1 lets "/rt start Big Loop" name a race; without one, the sender's race or the
        // default is used.
        Race race = findCurrentRace(sender, args, 1);
        if (race == null) {
            return;
        }

        // Both lines are required. A race missing both reports only the start line, because that
        // branch is checked first.
        if (race.getStartLine() == null) {
            sender.sendMessage(formatMessage("&b<race>&a needs a start line.", race.getName()));
            return;
        } else if (race.getFinishLine() == null) {
            sender.sendMessage(formatMessage("&b<race>&a needs a finish line.", race.getName()));
            return;
        }
        if (race.isRacing() || race.isFinished()) {
            sender.sendMessage(formatMessage(messages.get("race-in-progress"), race.getName()));
            return;
        }
        // At least one joined player is needed here; the minimum player count is not checked
        // before the countdown begins.
        if (race.getJoined().size() <= 0) {
            sender.sendMessage(formatMessage(messages.get("race-without-racers"), race.getName()));
            return;
        }

        race.startRaceTimer(4);
    }

    /**
     * Cancel a race and it's countdown.
     * 
     * @param CommandSender sender
     * 
     * @return void
     */
    public static void endRace(CommandSender sender, String[] args)
    {
        if (!sender.hasPermission("racetournaments.admin")) {
            sender.sendMessage(formatMessage(messages.get("no-admin"), ""));
            return;
        }
        Race race = findCurrentRace(sender, args, 1);
        if (race == null) {
            return;
        }

        // Console senders and admins outside this race get the race-finished message directly;
        // joined players get none from this method.
        if (!(sender instanceof Player) || !race.getJoined().contains(sender)) {
            sender.sendMessage(formatMessage(messages.get("race-finished"), race.getName()));
        }
        // Uses the same endRaceTimer(0) call that leaveRace and deleteRace use to stop a race at
        // once.
        race.endRaceTimer(0);
    }

    /**
     * Kick a player from a racing line.
     * 
     * @param CommandSender sender
     * @param String[] args
     * 
     * @return void
     */
    public static void kickPlayer(CommandSender sender, String[] args)
    {
        if (!sender.hasPermission("racetournaments.admin")) {
            sender.sendMessage(formatMessage(messages.get("no-admin"), ""));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(formatMessage("&aPlease supply a &bplayer name.", ""));
            return;
        }
        // The whole name is compared without regard to case, so "big steve" finds "Big Steve".
        String playerName = args[1];
        // Joins the words after "kick" into one name, so names with spaces can be typed.
        for (int i = 2; i < args.length; i++) {
            playerName += " " + args[i];
        }

        for (Player p: instance.getServer().getOnlinePlayers()) {
            // Matching is by prefix of the display name, ignoring case, and the first online
            // player that matches is the only one handled before the method returns.
            if (p.getDisplayName().toLowerCase().startsWith(playerName.toLowerCase())) {
                if (playerRaces.containsKey(p.getUniqueId())) {
                    // The race name is read before leaveRace, because leaveRace removes this entry
                    // from playerRaces.
                    String raceName = playerRaces.get(p.getUniqueId());
                    // Calls leaveRace with the kicked player as sender, so they get the same leave
                    // message, race update and teleport back as a voluntary leave.
                    leaveRace(p);

                    p.sendMessage(formatMessage(messages.get("race-kicked"), raceName));
                    sender.sendMessage(formatMessage("&b" + p.getDisplayName() + "&a was kicked from &b<race>", raceName));
                } else {
                    sender.sendMessage(formatMessage("&b" +  p.getDisplayName() + "&a is not in a race.", ""));
                }
                return;
            }
        }
        // Reached only when no online display name begins with the typed text.
        sender.sendMessage(formatMessage("&aPlayer &b" + playerName + "&a was not found.", ""));
    }

    /**
     * Set a race to the default race.
     * 
     * @param CommandSender sender
     * @param String[] args
     * 
     * @return void
     */
    public static void setDefaultRace(CommandSender sender, String[] args)
    {
        if (!sender.hasPermission("racetournaments.admin")) {
            sender.sendMessage(formatMessage(messages.get("no-admin"), ""));
            return;
        }
        // Offset 2 skips "set default", so "/rt set default Big Loop" names the race. With no
        // name, the sender's joined race, or the current default, is used.
        Race race = findCurrentRace(sender, args, 2);
        if (race == null) {
            return;
        }

        defaultRace = race;

        // The key, not the display name, is written, because loadPlugin matches the default
        // against section keys.
        customConfigs[3].getConfig().set("default", race.getKey());
        customConfigs[3].saveConfig();
        sender.sendMessage(formatMessage("&b<race>&a is now default.", race.getName()));
    }

    /**
     * Set a race's auto start timer.
     * 
     * @param CommandSender sender
     * @param String[] args
     * 
     * @return void
     */
    public static void setAutoStartTimer(CommandSender sender, String[] args)
    {
        if (!sender.hasPermission("racetournaments.admin")) {
            sender.sendMessage(formatMessage(messages.get("no-admin"), ""));
            return;
        }
        // The form is "/rt set autostarttimer <seconds> [race]": the number is args[2] and the
        // race name starts at args[3].
        if (args.length < 3) {
            sender.sendMessage(formatMessage("Please provide a &bnumber.", ""));
            return;
        }
        int autoStartTimer = 0;
        try {
            // Any integer is accepted, zero and negative values included, and passed to the Race
            // unchanged.
            autoStartTimer = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            sender.sendMessage(formatMessage("Invalid time number.", ""));
            return;
        }
        // The race is looked up only after the number parses, so a bad number is reported even
        // when the race name is wrong too.
        Race race = findCurrentRace(sender, args, 3);
        if (race == null) {
            return;
        }

        race.setAutoStartTimer(autoStartTimer);
        sender.sendMessage(formatMessage("&b<race>&9 auto start timer:" +
            "&b " + autoStartTimer + " seconds", race.getName()));
    }

    /**
     * Set a race's auto leave timer.
     * 
     * @param CommandSender sender
     * @param String[] args
     * 
     * @return void
     */
    public static void setAutoLeaveTimer(CommandSender sender, String[] args)
    {
        if (!sender.hasPermission("racetournaments.admin")) {
            sender.sendMessage(formatMessage(messages.get("no-admin"), ""));
            return;
        }
        // The form is "/rt set autoleavetimer <seconds> [race]", with the same argument layout as
        // the auto start timer.
        if (args.length < 3) {
            sender.sendMessage(formatMessage("Please provide a &bnumber.", ""));
            return;
        }
        int autoLeaveTimer = 0;
        try {
            autoLeaveTimer = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            sender.sendMessage(formatMessage("Invalid time number.", ""));
            return;
        }
        Race race = findCurrentRace(sender, args, 3);
        if (race == null) {
            return;
        }

        // The value is passed to the race exactly as parsed; no range is checked here.
        race.setAutoLeaveTimer(autoLeaveTimer);
        sender.sendMessage(formatMessage("&b<race>&9 auto leave timer:" +
            "&b " + autoLeaveTimer + " seconds", race.getName()));
    }

    /**
     * Set a minimum number of players in the race.
     * 
     * @param CommandSender sender
     * @param String[] args
     * 
     * @return void
     */
    public static void setMinPlayers(CommandSender sender, String[] args)
    {
        if (!sender.hasPermission("racetournaments.admin")) {
            sender.sendMessage(formatMessage(messages.get("no-admin"), ""));
            return;
        }
        // The form is "/rt set minplayers <count> [race]". leaveRace compares the joined count
        // against this value during the countdown.
        if (args.length < 3) {
            sender.sendMessage(formatMessage("Please provide a &bnumber.", ""));
            return;
        }
        int minPlayers = 0;
        try {
            minPlayers = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            sender.sendMessage(formatMessage("Invalid players number.", ""));
            return;
        }
        Race race = findCurrentRace(sender, args, 3);
        if (race == null) {
            return;
        }

        race.setMinPlayers(minPlayers);
        sender.sendMessage(formatMessage("&b<race>&9 minimum players:&b " + minPlayers, race.getName()));
    }

    /**
     * Set a maximum number of players in the race.
     * 
     * @param CommandSender sender
     * @param String[] args
     * 
     * @return void
     */
    public static void setMaxPlayers(CommandSender sender, String[] args)
    {
        if (!sender.hasPermission("racetournaments.admin")) {
            sender.sendMessage(formatMessage(messages.get("no-admin"), ""));
            return;
        }
        // The form is "/rt set maxplayers <count> [race]". joinRace treats -1 as no cap.
        if (args.length < 3) {
            sender.sendMessage(formatMessage("Please provide a &bnumber.", ""));
            return;
        }
        int maxPlayers = 0;
        try {
            maxPlayers = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            sender.sendMessage(formatMessage("Invalid players number.", ""));
            return;
        }
        Race race = findCurrentRace(sender, args, 3);
        if (race == null) {
            return;
        }

        race.setMaxPlayers(maxPlayers);
        sender.sendMessage(formatMessage("&b<race>&9 maximum players:&b " + maxPlayers, race.getName()));
    }

    /**
     * Set a race's spawn location.
     * 
     * @param CommandSender sender
     * @param String[] args
     * 
     * @return void
     */
    public static void setRaceSpawn(CommandSender sender, String[] args)
    {
        if (!sender.hasPermission("racetournaments.admin")) {
            sender.sendMessage(formatMessage(messages.get("no-admin"), ""));
            return;
        }
        // The spawn comes from where the sender stands, so only a Player can set it.
        if (!(sender instanceof Player)) {
            sender.sendMessage(formatMessage(messages.get("player-only-command"), ""));
            return;
        }
        Player p = (Player) sender;
        Race race = findCurrentRace(sender, args, 2);
        if (race == null) {
            return;
        }

        // The whole location is stored, facing included, so players teleported here face the same
        // way.
        race.setSpawn(p.getLocation());
        sender.sendMessage(formatMessage("&b<race>&a spawn set.", 
            race.getName()));
    }

    /**
     * Set the start blocks for a racing line via metadata.
     * 
     * @param CommandSender sender
     * @param String[] args
     * 
     * @return void
     */
    public static void setStartLine(CommandSender sender, String[] args)
    {
        if (!sender.hasPermission("racetournaments.admin")) {
            sender.sendMessage(formatMessage(messages.get("no-admin"), ""));
            return;
        }
        if (!(sender instanceof Player)) {
            sender.sendMessage(formatMessage(messages.get("player-only-command"), ""));
            return;
        }
        Player p = (Player) sender;
        // The two corners are stored as metadata on the player under "start-block" and
        // "end-block"; both must exist before a line can be built.
        if (!p.hasMetadata("start-block") || !p.hasMetadata("end-block")) {
            p.sendMessage(formatMessage("Please select both blocks first.", ""));
            return;
        }

        int[] startLine = new int[6];
        // Only the first metadata value is read, and it is cast to Location.
        Location loc1 = (Location) p.getMetadata("start-block").get(0).value();
        Location loc2 = (Location) p.getMetadata("end-block").get(0).value();

        // The selection is removed before the world check and race lookup, so after any later
        // failure both blocks must be selected again.
        p.removeMetadata("start-block", instance);
        p.removeMetadata("end-block", instance);
        // Worlds are compared by reference; a line spanning two worlds is refused.
        if (loc1.getWorld() != loc2.getWorld()) {
            p.sendMessage(formatMessage("Really dude. Set the blocks in the same world.", ""));
            return;
        }

        Race race = findCurrentRace(sender, args, 2);
        if (race == null) {
            return;
        }

        World startLineWorld = loc1.getWorld();
        // The corners become a box laid out as [minX, maxX, minY, maxY, minZ, maxZ]. Corners (10,
        // 64, -5) and (4, 66, 2) give [4, 10, 64, 66, -5, 2], whatever order they were picked in.
        startLine[0] = Math.min(loc1.getBlockX(), loc2.getBlockX());
        startLine[1] = Math.max(loc1.getBlockX(), loc2.getBlockX());
        startLine[2] = Math.min(loc1.getBlockY(), loc2.getBlockY());
        startLine[3] = Math.max(loc1.getBlockY(), loc2.getBlockY());
        startLine[4] = Math.min(loc1.getBlockZ(), loc2.getBlockZ());
        startLine[5] = Math.max(loc1.getBlockZ(), loc2.getBlockZ());
        
        race.setStartLine(new RaceLine(startLineWorld, startLine));
        // Only the start line is given the configured start-line block; setFinishLine builds its
        // line without it.
        race.getStartLine().setBlocks(startLineBlock);
        p.sendMessage(formatMessage("&b<race>&a start line set.", race.getName()));
    }

    /**
     * Set the finish blocks for a racing line via metadata.
     * 
     * @param CommandSender sender
     * @param String[] args
     * 
     * @return void
     */
    public static void setFinishLine(CommandSender sender, String[] args)
    {
        if (!sender.hasPermission("racetournaments.admin")) {
            sender.sendMessage(formatMessage(messages.get("no-admin"), ""));
            return;
        }
        if (!(sender instanceof Player)) {
            sender.sendMessage(formatMessage(messages.get("player-only-command"), ""));
            return;
        }
        Player p = (Player) sender;
        // Uses the same two-block selection as setStartLine, so one selection can be used for
        // either line.
        if (!p.hasMetadata("start-block") || !p.hasMetadata("end-block")) {
            p.sendMessage(formatMessage("Please select both blocks first.", ""));
            return;
        }

        int[] finishLine = new int[6];
        Location loc1 = (Location) p.getMetadata("start-block").get(0).value();
        Location loc2 = (Location) p.getMetadata("end-block").get(0).value();

        // As in setStartLine, the selection is removed before any check that can still fail.
        p.removeMetadata("start-block", instance);
        p.removeMetadata("end-block", instance);
        if (loc1.getWorld() != loc2.getWorld()) {
            p.sendMessage(formatMessage("Really dude. Set the blocks in the same world.", ""));
            return;
        }

        Race race = findCurrentRace(sender, args, 2);
        if (race == null) {
            return;
        }

        World finishLineWorld = loc1.getWorld();
        // Uses the same [minX, maxX, minY, maxY, minZ, maxZ] layout as the start line.
        finishLine[0] = Math.min(loc1.getBlockX(), loc2.getBlockX());
        finishLine[1] = Math.max(loc1.getBlockX(), loc2.getBlockX());
        finishLine[2] = Math.min(loc1.getBlockY(), loc2.getBlockY());
        finishLine[3] = Math.max(loc1.getBlockY(), loc2.getBlockY());
        finishLine[4] = Math.min(loc1.getBlockZ(), loc2.getBlockZ());
        finishLine[5] = Math.max(loc1.getBlockZ(), loc2.getBlockZ());
        
        race.setFinishLine(new RaceLine(finishLineWorld, finishLine));
        p.sendMessage(formatMessage("&b<race>&a finish line set.", race.getName()));
    }

    /**
     * Set the default race to null.
     * 
     * @param CommandSender sender
     * 
     * @return void
     */
    public static void clearDefaultRace(CommandSender sender)
    {
        if (!sender.hasPermission("racetournaments.admin")) {
            sender.sendMessage(formatMessage(messages.get("no-admin"), ""));
            return;
        }
        // With no default set, the no-default-race message is sent and nothing is written.
        if (defaultRace == null) {
            sender.sendMessage(formatMessage(messages.get("no-default-race"), ""));
            return;
        }

        // The reply is sent before clearing, because it needs the default race's name.
        sender.sendMessage(formatMessage("&b<race>&b is no longer default.", defaultRace.getName()));
        defaultRace = null;
        // "(none)" is written rather than removing the key, so races.yml keeps a "default" entry.
        customConfigs[3].getConfig().set("default", "(none)");
        customConfigs[3].saveConfig();
    }

    /**
     * Clear a racing line's spawn.
     * 
     * @param CommandSender sender
     * @param String[] args
     * 
     * @return void
     */
    public static void clearRaceSpawn(CommandSender sender, String[] args)
    {
        if (!sender.hasPermission("racetournaments.admin")) {
            sender.sendMessage(formatMessage(messages.get("no-admin"), ""));
            return;
        }
        // Offset 2 skips "clear spawn", so a race name may follow; without one, the sender's race
        // or the default is used.
        Race race = findCurrentRace(sender, args, 2);
        if (race == null) {
            return;
        }

        race.clearSpawn();
        sender.sendMessage(formatMessage("&b<race>&a spawn cleared.", race.getName()));
    }

    /**
     * Clear a racing line's starting line.
     * 
     * @param CommandSender sender
     * @param String[] args
     * 
     * @return void
     */
    public static void clearStartLine(CommandSender sender, String[] args)
    {
        if (!sender.hasPermission("racetournaments.admin")) {
            sender.sendMessage(formatMessage(messages.get("no-admin"), ""));
            return;
        }
        // Offset 2 skips "clear start"; the lookup and fallback work the same as in
        // clearRaceSpawn.
        Race race = findCurrentRace(sender, args, 2);
        if (race == null) {
            return;
        }

        race.clearStartLine();
        sender.sendMessage(formatMessage("&b<race>&a start line cleared.", race.getName()));
    }

    /**
     * Clear a racing line's finishing line.
     * 
     * @param CommandSender sender
     * @param String[] args
     * 
     * @return void
     */
    public static void clearFinishLine(CommandSender sender, String[] args)
    {
        if (!sender.hasPermission("racetournaments.admin")) {
            sender.sendMessage(formatMessage(messages.get("no-admin"), ""));
            return;
        }
        // Offset 2 skips "clear finish"; the lookup and fallback work the same as in
        // clearRaceSpawn.
        Race race = findCurrentRace(sender, args, 2);
        if (race == null) {
            return;
        }

        race.clearFinishLine();
        sender.sendMessage(formatMessage("&b<race>&a finish line cleared.", race.getName()));
    }

    /**
     * Toggle whether racing lines give horses to their joined playures.
     * 
     * @param CommandSender sender
     * @param String[] args
     * 
     * @return void
     */
    public static void toggleFreeHorse(CommandSender sender, String[] args)
    {
        if (!sender.hasPermission("racetournaments.admin")) {
            sender.sendMessage(formatMessage(messages.get("no-admin"), ""));
            return;
        }
        Race race = findCurrentRace(sender, args, 2);
        if (race == null) {
            return;
        }

        race.toggleFreeHorse();
        // The flag is read back after toggling, so the reply shows the new state.
        if (race.freeHorse()) {
            sender.sendMessage(formatMessage("&b<race>&9 free horse:&a ON", race.getName()));
        } else {
            sender.sendMessage(formatMessage("&b<race>&9 free horse:&c OFF", race.getName()));
        }
    }

    /**
     * Toggle whether racing lines automatically starts the countdown.
     * 
     * @param CommandSender sender
     * @param String[] args
     * 
     * @return void
     */
    public static void toggleAutoStart(CommandSender sender, String[] args)
    {
        if (!sender.hasPermission("racetournaments.admin")) {
            sender.sendMessage(formatMessage(messages.get("no-admin"), ""));
            return;
        }
        Race race = findCurrentRace(sender, args, 2);
        if (race == null) {
            return;
        }

        race.toggleAutoStart();
        // The reply reports the state read back after the toggle.
        if (race.autoStart()) {
            sender.sendMessage(formatMessage("&b<race>&9 auto start:&a ON", race.getName()));
        } else {
            sender.sendMessage(formatMessage("&b<race>&9 auto start:&c OFF", race.getName()));
        }
    }

    /**
     * Toggle whether racing lines remove players from the joined players after the race.
     * 
     * @param CommandSender sender
     * @param String[] args
     * 
     * @return void
     */
    public static void toggleAutoLeave(CommandSender sender, String[] args)
    {
        if (!sender.hasPermission("racetournaments.admin")) {
            sender.sendMessage(formatMessage(messages.get("no-admin"), ""));
            return;
        }
        Race race = findCurrentRace(sender, args, 2);
        if (race == null) {
            return;
        }

        race.toggleAutoLeave();
        // The reply reports the state read back after the toggle.
        if (race.autoLeave()) {
            sender.sendMessage(formatMessage("&b<race>&9 auto leave:&a ON", race.getName()));
        } else {
            sender.sendMessage(formatMessage("&b<race>&9 auto leave:&c OFF", race.getName()));
        }
    }

    /**
     * Find the current racing line that a player is talking about, otherwise the default race.
     * 
     * @param CommandSender sender
     * @param String[] args
     * @param int offset
     * 
     * @return Race
     */
    public static Race findCurrentRace(CommandSender sender, String[] args, int offset)
    {
        // A length at or below offset means no name was typed. The fallback order is the sender's
        // joined race, then the default race, and otherwise a message and null.
        if (args.length <= offset) {
            if (sender instanceof Player && playerRaces.containsKey(((Player) sender).getUniqueId())) {
                return findRace(playerRaces.get(((Player) sender).getUniqueId()));
            } else if (defaultRace != null) {
                return defaultRace;
            } else {
                sender.sendMessage(formatMessage(messages.get("no-default-race"), ""));
                return null;
            }
        } else {
            // Every argument from offset onward forms the name. With offset 3, "set minplayers 2
            // Big Loop" gives "Big Loop".
            String raceName = args[offset];
            for (int i = (offset + 1); i < args.length; i++) {
                raceName = raceName + " " + args[i];
            }

            Race race = findRace(raceName);
            if (race == null) {
                // Every caller returns when this gives null, since the message has already been
                // sent.
                sender.sendMessage(formatMessage(messages.get("race-does-not-exist"), raceName));
                return null;
            } else {
                return race;
            }
        }
    }

    /**
     * Reload the plugin.
     * 
     * @return void
     */
    public void reloadPlugin(CommandSender sender)
    {
        if (!sender.hasPermission("racetournaments.admin")) {
            sender.sendMessage(formatMessage(messages.get("no-admin"), ""));
            return;
        }

        // Unregister the plugin's listeners before loading again.
        HandlerList.unregisterAll(this);
        // loadPlugin registers new listeners, so without the unregister above each reload would
        // add another copy. The reload also empties playerRaces, originalLocations and
        // playerTimes, and rebuilds every Race from races.yml.
        loadPlugin();
        sender.sendMessage(formatMessage("&bRace Tournaments&9 reloaded.", ""));
    }

    /**
     * Load the plugin files and settings.
     * 
     * @return void
     */
    public void loadPlugin()
    {
        // Load in data for all the plugin resources.
        customConfigs = new ConfigAccessor[configFileNames.length];
        // Every runtime collection is replaced, not cleared, so references handed out by the
        // getters before a reload stop receiving updates.
        races = new ArrayList<Race>();
        messages = new HashMap<String, String>();
        originalLocations = new HashMap<UUID, Location>();
        playerRaces = new HashMap<UUID, String>();
        playerTimes = new HashMap<UUID, Long>();
        // Pending line selections of online admins are removed, so corners picked before a reload
        // cannot be used afterwards.
        for (Player p: getServer().getOnlinePlayers()) {
            if (p.hasPermission("racetournaments.admin")) {
                p.removeMetadata("start-block", this);
                p.removeMetadata("end-block", this);
            }
        }

        // The default is reset so that it is set again only if races.yml names a key that loads
        // below.
        if (defaultRace != null) {
            defaultRace = null;
        }

        // Load and save any missing configuration files in order.
        for (int i = 0; i < configFileNames.length; i++) {
            customConfigs[i] = new ConfigAccessor(this, configFileNames[i]);
            customConfigs[i].saveDefaultConfig();
        }

        // The tool setting is handed to SetRaceLineListener when the listeners are registered
        // further down.
        raceLineTool = customConfigs[0].getConfig().getInt("race-line-tool");
        startLineBlock = customConfigs[0].getConfig().getInt("start-line-block");
        // When use-prefix is not true, the prefix is "" and formatMessage adds nothing before
        // messages.
        if (customConfigs[0].getConfig().getBoolean("use-prefix") == true) {
            chatPrefix = customConfigs[0].getConfig().getString("chat-prefix");
        } else {
            chatPrefix = "";
        }

        // Only top-level keys are read, and each value is stored through toString, so a number or
        // a list is kept in its string form.
        Map<String, Object> messageValues = customConfigs[1].getConfig().getValues(false);
        for (String key: messageValues.keySet()) {
            messages.put(key, messageValues.get(key).toString());
        }

        // All five help lists come from help.yml and replace any lists from an earlier load.
        help = customConfigs[2].getConfig().getStringList("help");
        adminHelp = customConfigs[2].getConfig().getStringList("admin-help");
        setHelp = customConfigs[2].getConfig().getStringList("set-help");
        clearHelp = customConfigs[2].getConfig().getStringList("clear-help");
        toggleHelp = customConfigs[2].getConfig().getStringList("toggle-help");

        // The default key is read before the loop so each race can be matched against it as it
        // loads.
        String defaultRaceKey = customConfigs[3].getConfig().getString("default");
        nextRace:
        for (String key: customConfigs[3].getConfig().getKeys(false)) {
            // "default" sits at the top level beside the race sections, which is why it is skipped
            // here and why createRace refuses it as a key.
            if (key.equals("default")) {
                continue;
            }
            ConfigurationSection raceSection = customConfigs[3].getConfig().getConfigurationSection(key);
            // Load and create each race as specified in the configuration file.
            String name = raceSection.getString("name");
            // Missing entries read as false or 0, so a hand-written section lacking them loads
            // with those values.
            boolean freeHorse = raceSection.getBoolean("free-horse");
            int minPlayers = raceSection.getInt("min-players");
            int maxPlayers = raceSection.getInt("max-players");
            boolean autoStart = raceSection.getBoolean("auto-start");
            boolean autoLeave = raceSection.getBoolean("auto-leave");
            int autoStartTimer = raceSection.getInt("auto-start-timer");
            int autoLeaveTimer = raceSection.getInt("auto-leave-timer");
            // The spawn is null when the section has no spawn or names a world that is not loaded.
            Location spawn = loadLocation(3, key + ".spawn");

            RaceLine startLine = null;
            String sLineWorld = raceSection.getString("start-line.world");
            String sCombinedCorners = raceSection.getString("start-line.corners");
            if (sCombinedCorners != null) {
                // The brackets are stripped, then the text is split on a comma followed by
                // whitespace. "[4, 10, 64, 66, -5, 2]" becomes the six parts "4", "10", "64",
                // "66", "-5" and "2".
                String[] sLineCornersStr = sCombinedCorners.replace("[", "").replace("]", "").split(",\\s+");
                int[] sLineCorners = new int[6];
                for (int i = 0; i < sLineCorners.length; i++) {
                    try {
                        sLineCorners[i] = Integer.parseInt(sLineCornersStr[i]);
                    } catch (NumberFormatException e) {
                        // A race with a corner that does not parse is passed over, and loading
                        // goes on with the next race.
                        continue nextRace;
                    }
                }

                // This line is built from the world name as a string, while setStartLine builds
                // one from a World object.
                startLine = new RaceLine(sLineWorld, sLineCorners);
            }

            RaceLine finishLine = null;
            String fLineWorld = raceSection.getString("finish-line.world");
            String fCombinedCorners = raceSection.getString("finish-line.corners");
            if (fCombinedCorners != null) {
                // Finish corners are parsed the same way as the start corners above.
                String[] fLineCornersStr = fCombinedCorners.replace("[", "").replace("]", "").split(",\\s+");
                int[] fLineCorners = new int[6];
                for (int i = 0; i < fLineCorners.length; i++) {
                    try {
                        fLineCorners[i] = Integer.parseInt(fLineCornersStr[i]);
                    } catch (NumberFormatException e) {
                        // A bad finish corner also skips the whole race, not just its finish line.
                        continue nextRace;
                    }
                }
    
                finishLine = new RaceLine(fLineWorld, fLineCorners);
            }

            // Races load even with null lines; displayRaces then lists them as needing a start or
            // finish.
            Race r = new Race(key, name, freeHorse, minPlayers, maxPlayers, autoStart, autoLeave,
                autoStartTimer, autoLeaveTimer, spawn, startLine, finishLine);
            races.add(r);
            // The default is matched by section key, the value setDefaultRace and createRace
            // write.
            if (key.equals(defaultRaceKey)) {
                defaultRace = r;
            }
        }

        // Register event listeners.
        getServer().getPluginManager().registerEvents(new SetRaceLineListener(raceLineTool), this);
        getServer().getPluginManager().registerEvents(new PlayerQuitListener(), this);
        getServer().getPluginManager().registerEvents(new VehicleExitListener(), this);
        
        // instance is set only at the end of loading, so getInstance returns null until the first
        // load finishes; setStartLine and setFinishLine use it to remove selection metadata.
        instance = this;
    }

    /**
     * Code run on enable.
     */
    public void onEnable()
    {
        // All setup goes through loadPlugin, the same path that reloads use.
        loadPlugin();
    }

    /**
     * Check for commands.
     * 
     * @param CommandSender sender
     * @param Command cmd
     * @param String label
     * @param String[] args
     */
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
    {
        // Prevent any other command from running other than "rt".
        if (!cmd.getName().toLowerCase().equals("rt")) {
            // Returning false for other commands lets Bukkit handle them in its usual way.
            return false;
        }
        // Check if the user has user permissions.
        if (!sender.hasPermission("racetournaments.user")) {
            // The user permission is needed for every subcommand, help included, before any admin
            // check.
            sender.sendMessage(formatMessage(messages.get("no-user"), ""));
            return true;
        }

        // Display help if no arguments were supplied.
        if (args.length == 0) {
            // Sends page 1 of the help, since displayHelp finds no page argument in the empty
            // array.
            displayHelp(sender, args);
            return true;
        }

        // The first argument is matched without regard to case. subcmd is "" when there is no
        // second argument, so the nested switches fall to their help lists.
        String rtcmd = args[0].toLowerCase();
        String subcmd = "";
        if (args.length >= 2) {
            subcmd = args[1].toLowerCase();
        }
        
        // Check for the command and determine if a subcommand was present.
        switch (rtcmd)
        {
            case "help":
                displayHelp(sender, args);
                return true;
            case "reload":
                reloadPlugin(sender);
                return true;
            case "me":
                displayMe(sender);
                return true;
            case "create":
                createRace(sender, args);
                return true;
            case "delete":
                deleteRace(sender, args);
                return true;
            case "list":
                displayRaces(sender);
                return true;
            case "race":
                displayRace(sender, args);
                return true;
            case "racers":
                displayRacers(sender, args);
                return true;
            case "winners":
                displayWinners(sender, args);
                return true;
            case "join":
                joinRace(sender, args);
                return true;
            case "leave":
                leaveRace(sender);
                return true;
            case "spawn":
                spawnRace(sender);
                return true;
            case "clear":
                // Every branch of the nested switch returns, so control never falls through into
                // the "start" case below.
                switch (subcmd)
                {
                    case "spawn":
                        clearRaceSpawn(sender, args);
                        return true;
                    case "start":
                        clearStartLine(sender, args);
                        return true;
                    case "finish":
                        clearFinishLine(sender, args);
                        return true;
                    case "default":
                        clearDefaultRace(sender);
                        return true;
                    default:
                        displayClearHelp(sender);
                        return true;
                }
            case "start":
                startRace(sender, args);
                return true;
            case "end":
                endRace(sender, args);
                return true;
            case "kick":
                kickPlayer(sender, args);
                return true;
            case "set":
                // Every branch returns here too, so "set" never falls through into "toggle".
                switch (subcmd)
                {
                    case "default":
                        setDefaultRace(sender, args);
                        return true;
                    case "autostarttimer":
                        setAutoStartTimer(sender, args);
                        return true;
                    case "autoleavetimer":
                        setAutoLeaveTimer(sender, args);
                        return true;
                    case "minplayers":
                        setMinPlayers(sender, args);
                        return true;
                    case "maxplayers":
                        setMaxPlayers(sender, args);
                        return true;
                    case "spawn":
                        setRaceSpawn(sender, args);
                        return true;
                    case "start":
                        setStartLine(sender, args);
                        return true;
                    case "finish":
                        setFinishLine(sender, args);
                        return true;
                    default:
                        displaySetHelp(sender);
                        return true;
                }
            case "toggle":
                // Unknown or missing toggle names show the toggle help rather than the
                // invalid-command message.
                switch (subcmd)
                {
                    case "horse":
                        toggleFreeHorse(sender, args);
                        return true;
                    case "autostart":
                        toggleAutoStart(sender, args);
                        return true;
                    case "autoleave":
                        toggleAutoLeave(sender, args);
                        return true;
                    default:
                        displayToggleHelp(sender);
                        return true;
                }
        }

        // Invalid command message.
        sender.sendMessage(formatMessage("Invalid command.", ""));
        // Returning true keeps Bukkit from adding its usage text, so an unknown subcommand gets
        // only this message.
        return true;
    }
}
