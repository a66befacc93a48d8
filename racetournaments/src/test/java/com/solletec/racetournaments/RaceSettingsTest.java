/*
 * Drives the race admin commands through ServerTestBase's actions and checks both the chat each
 * sender gets and races.yml in the plugin's data folder. It covers create and delete, the default
 * race, the list and race output, numeric settings, spawn, the two-corner line tool with start and
 * finish lines, toggles, and refusal without permission. Commands that omit a race name use the
 * default race, which the first race created becomes.
 */
package com.solletec.racetournaments;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RaceSettingsTest extends ServerTestBase
{
    @Test
    public void createSavesTheRaceMakesTheFirstDefaultAndJoinsTheCreator() throws Exception
    {
        assertHas(run("join Alice op", "cmd Alice rt create Big Loop"),
            "[Alice] [Race] Big Loop is now default.", "[Alice] [Race] Big Loop created.", "[Alice] [Race] You joined Big Loop.");
        // The race is stored under a lowercase, hyphenated key ("Big Loop" becomes big-loop), with
        // the name kept as typed.
        assertHas(dataFile("races.yml"), "default: big-loop", "big-loop:\n  name: Big Loop");
        // Only the first race becomes the default; a later create leaves the default unchanged.
        assertLacks(run("cmd console rt create Other"), "is now default");
        assertHas(dataFile("races.yml"), "default: big-loop", "other:\n  name: Other");
        // The "other" key already exists, so a name differing only in case is refused.
        assertHas(run("cmd console rt create other"), "[console] [Race] other already exists!");
    }

    @Test
    public void deleteEndsTheRaceAndClearsTheDefaultWithoutLaterExceptions() throws Exception
    {
        // Bob joins Loop so that the deletion below must also end a race with a racer in it.
        run("join Alice op", "join Bob", "cmd Alice rt create Loop", "cmd Alice rt create Second",
            "move Bob 5 64 5", "cmd Bob rt join Loop", "cmd Alice rt set default Second");
        // The 60 ticks let any scheduled end work run, and the run helper fails if it prints an
        // exception.
        assertHas(run("cmd Alice rt delete Loop", "tick 60"),
            "[Alice] [Race] Loop is finished.", "[Bob] [Race] Loop is finished.", "[Alice] [Race] Loop deleted.");
        // Second has no start line.
        assertHas(run("cmd Alice rt end Second", "tick 60"), "[Alice] [Race] Second is finished.");
        run("cmd Alice rt delete Second", "tick 60");
        // Deleting the default race also clears the default, so join with no name finds nothing.
        assertHas(run("cmd Bob rt join"), "[Bob] [Race] No race given, and there is no default race.");
        assertHas(run("cmd Bob rt me"), "[Bob] [Race] Current Race: (none)");
        assertHas(run("cmd Alice rt list"), "[Alice] [Race] There are no races yet.");
        // The whole file is compared, so both race sections must be gone and only the default key
        // remains.
        assertEquals("default: (none)\n", dataFile("races.yml"));
    }

    @Test
    public void listShowsEachRaceWithWhatItStillNeeds()
    {
        assertHas(run("cmd console rt list"), "[console] [Race] There are no races yet.");
        setUpRace("Loop", 0);
        // Other gets only a start line and Third only a finish line; Alice still holds the tool
        // from setUpRace.
        run("cmd Alice rt create Other", "cmd Alice rt create Third", "click Alice left 0 64 60", "click Alice right 1 64 60",
            "cmd Alice rt set start Other", "click Alice left 0 64 70", "click Alice right 1 64 70", "cmd Alice rt set finish Third");
        // The trailing newline checks that nothing follows "(default)" on Loop's line.
        assertHas(run("cmd console rt list"), "[console] [Race] - Loop (default)\n",
            "[console] [Race] - Other (needs finish)", "[console] [Race] - Third (needs start)");
    }

    @Test
    public void raceShowsTheSettings()
    {
        setUpRace("Loop", 0);
        // Free Horse is true because setUpRace turns it on; the other values are what a new race
        // has.
        assertHas(run("cmd console rt race Loop"), "[console] [Race] Name: Loop (default)\n",
            "[console] [Race] Free Horse: true", "[console] [Race] Miniumum Players: 3", "[console] [Race] Maximum Players: 10",
            "[console] [Race] Auto Start/Leave: false / false", "[console] [Race] Auto Start/Leave Timer: 0 / 0 seconds");
        assertHas(run("cmd console rt race Nope"), "[console] [Race] Nope does not exist.");
    }

    @Test
    public void setAndClearDefaultAreSaved() throws Exception
    {
        run("join Alice op", "cmd Alice rt create Loop", "cmd Alice rt create Other");
        assertHas(run("cmd Alice rt set default Other"), "[Alice] [Race] Other is now default.");
        assertHas(dataFile("races.yml"), "default: other");
        assertHas(run("cmd Alice rt clear default"), "[Alice] [Race] Other is no longer default.");
        assertHas(dataFile("races.yml"), "default: (none)");
        // Clearing the default again finds no default race to clear.
        assertHas(run("cmd Alice rt clear default"), "[Alice] [Race] No race given, and there is no default race.");
    }

    @Test
    public void setNumbersAreSavedAndCheckedAsNumbers() throws Exception
    {
        run("join Alice op", "cmd Alice rt create Loop");
        // The commands without a race name fall back to Loop, the default, and -1 is accepted for
        // maxplayers.
        assertHas(run("cmd Alice rt set autostarttimer 30", "cmd Alice rt set autoleavetimer 15 Loop",
            "cmd Alice rt set minplayers 2", "cmd Alice rt set maxplayers -1"),
            "[Alice] [Race] Loop auto start timer: 30 seconds", "[Alice] [Race] Loop auto leave timer: 15 seconds",
            "[Alice] [Race] Loop minimum players: 2", "[Alice] [Race] Loop maximum players: -1");
        assertHas(dataFile("races.yml"), "min-players: 2", "max-players: -1", "auto-start-timer: 30", "auto-leave-timer: 15");
        assertHas(run("cmd Alice rt set minplayers"), "[Alice] [Race] Please provide a number.");
        assertHas(run("cmd Alice rt set autostarttimer soon"), "[Alice] [Race] Invalid time number.");
        assertHas(run("cmd Alice rt set maxplayers many"), "[Alice] [Race] Invalid players number.");
        // The failed commands left the earlier values in the file.
        assertHas(dataFile("races.yml"), "min-players: 2", "max-players: -1", "auto-start-timer: 30");
    }

    @Test
    public void spawnIsSavedWhereThePlayerStandsAndCleared() throws Exception
    {
        run("join Alice op", "cmd Alice rt create Loop", "move Alice 7 65 8");
        assertHas(run("cmd Alice rt set spawn Loop"), "[Alice] [Race] Loop spawn set.");
        // The spawn is stored as the player's world and exact coordinates.
        assertHas(dataFile("races.yml"), "spawn:\n    world: world\n    x: 7.0\n    y: 65.0\n    z: 8.0");
        // The spawn is taken from where the sender stands, so the console is refused.
        assertHas(run("cmd console rt set spawn"), "[console] [Race] Only a player can do that.");
        assertHas(run("cmd Alice rt clear spawn Loop"), "[Alice] [Race] Loop spawn cleared.");
        assertLacks(dataFile("races.yml"), "spawn");
    }

    @Test
    public void theLineToolSelectsCornersForAdminsOnly()
    {
        run("join Alice op", "join Bob", "hold Bob 369");
        assertHas(run("hold Alice 369", "click Alice left 1 64 2", "click Alice right -3 66 9"),
            "[Alice] [Race] Block One: [1, 64, 2]", "[Alice] [Race] Block Two: [-3, 66, 9]");
        // A non-admin clicking, or an admin holding another item, selects nothing and prints
        // nothing.
        assertEquals("", run("click Bob left 1 64 2", "hold Alice 1", "click Alice left 1 64 2"));
    }

    @Test
    public void linesAreSetFromTheTwoCornersAndCleared() throws Exception
    {
        run("join Alice op", "cmd Alice rt create Loop", "hold Alice 369");
        // Only Block One is selected here, so the line cannot be set yet.
        assertHas(run("click Alice left 4 65 5", "cmd Alice rt set start"), "[Alice] [Race] Please select both blocks first.");
        assertHas(run("click Alice left 4 65 5", "click Alice right 0 64 5", "cmd Alice rt set start"),
            "[Alice] [Race] Loop start line set.");
        // The corners are saved sorted as min and max of x, then y, then z: clicks at 4 65 5 and 0
        // 64 5 give [0, 4, 64, 65, 5, 5].
        assertHas(dataFile("races.yml"), "start-line:\n    world: world\n    corners: '[0, 4, 64, 65, 5, 5]'");
        // Setting a start line fills its box with block 85 at both corners, while 2 66 5, above
        // the box, stays 0.
        assertHas(run("block 0 64 5", "block 4 65 5", "block 2 66 5"), "block 0 64 5: 85", "block 4 65 5: 85", "block 2 66 5: 0");
        assertHas(run("click Alice left 0 64 40", "click Alice right 4 64 40", "cmd Alice rt set finish"),
            "[Alice] [Race] Loop finish line set.");
        // A finish line places no blocks.
        assertHas(run("block 0 64 40"), "block 0 64 40: 0");
        assertHas(dataFile("races.yml"), "finish-line:\n    world: world\n    corners: '[0, 4, 64, 64, 40, 40]'");
        assertHas(run("cmd Alice rt clear start", "cmd Alice rt clear finish Loop"),
            "[Alice] [Race] Loop start line cleared.", "[Alice] [Race] Loop finish line cleared.");
        assertLacks(dataFile("races.yml"), "line");
        // The move to the nether between the clicks puts Block Two in another world, so the line
        // is refused.
        assertHas(run("click Alice left 0 64 40", "move Alice 0 64 0 nether", "click Alice right 4 64 40", "cmd Alice rt set finish"),
            "[Alice] [Race] Really dude. Set the blocks in the same world.");
        assertLacks(dataFile("races.yml"), "line");
    }

    @Test
    public void togglesSwitchAndAreSaved() throws Exception
    {
        run("join Alice op", "cmd Alice rt create Loop");
        // Each toggle starts off, so the first switch turns it on; later commands without a name
        // still act on Loop as the default.
        assertHas(run("cmd Alice rt toggle horse", "cmd Alice rt toggle autostart Loop", "cmd Alice rt toggle autoleave"),
            "[Alice] [Race] Loop free horse: ON", "[Alice] [Race] Loop auto start: ON", "[Alice] [Race] Loop auto leave: ON");
        assertHas(dataFile("races.yml"), "free-horse: true", "auto-start: true", "auto-leave: true");
        assertHas(run("cmd Alice rt toggle horse", "cmd Alice rt toggle autostart", "cmd Alice rt toggle autoleave"),
            "[Alice] [Race] Loop free horse: OFF", "[Alice] [Race] Loop auto start: OFF", "[Alice] [Race] Loop auto leave: OFF");
        assertHas(dataFile("races.yml"), "free-horse: false", "auto-start: false", "auto-leave: false");
    }

    @Test
    public void withoutTheirPermissionCommandsAreRefusedAndNothingChanges() throws Exception
    {
        setUpRace("Loop", 0);
        String races = dataFile("races.yml");
        // Bob can hold the tool and click, but as a non-admin he selects nothing.
        run("join Bob", "hold Bob 369", "click Bob left 0 64 70", "click Bob right 0 64 71");
        String[] adminCommands = { "create X", "delete Loop", "start", "end", "kick Alice", "reload", "set default Loop",
            "set autostarttimer 1", "set autoleavetimer 1", "set minplayers 1", "set maxplayers 1", "set spawn",
            "set start", "set finish", "clear default", "clear spawn", "clear start", "clear finish",
            "toggle horse", "toggle autostart", "toggle autoleave" };
        for (String command: adminCommands)
        {
            assertHas(run("cmd Bob rt " + command), "[Bob] [Race] You need racetournaments.admin for that.");
        }
        // The file is byte-for-byte unchanged after all 21 refusals.
        assertEquals(races, dataFile("races.yml"));
        // Setting the user permission's default to false takes it from Bob, who is not an op.
        server.getPermissionDefaults().put("racetournaments.user", "false");
        // The exact match proves the join printed only the refusal.
        assertEquals("[Bob] [Race] You need racetournaments.user for that.\n", run("cmd Bob rt join Loop"));
        assertHas(run("cmd Bob rt list"), "[Bob] [Race] You need racetournaments.user for that.");
        // The console keeps every permission, so racers still works for it.
        assertHas(run("cmd console rt racers Loop"), "[console] [Race] Loop has no racers.");
    }
}
