package com.solletec.racetournaments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class EnableTest extends ServerTestBase
{
    @Test
    public void enableWritesTheFilesAndACreatedRaceIsListed() throws Exception
    {
        for (String name: new String[] { "config.yml", "messages.yml", "help.yml", "races.yml" })
        {
            // Enabling writes every data file, so each must be non-empty before any command runs.
            assertTrue(name, dataFile(name).length() > 0);
        }
        // "(needs start/finish)" marks a race that has neither line set yet.
        String printed = run("join Alice op", "cmd Alice rt create Loop", "cmd Alice rt list");
        assertHas(printed, "[Alice] [Race] - Loop (default) (needs start/finish)");
    }

    @Test
    public void restartLoadsRacesSpawnsAndLines() throws Exception
    {
        setUpRace("Loop", 0);
        start();
        // The trailing newline shows that Loop is listed with no "needs" note, so both lines
        // survived the restart.
        assertHas(run("join Alice op", "cmd Alice rt list"), "[Alice] [Race] - Loop (default)\n");
        assertHas(run("join Bob", "cmd Bob rt join", "look Bob"), "Bob is in world at 2.0 64.0 1.0 riding HORSE");
        assertHas(run("hold Alice 369", "click Alice left 1 64 1"), "[Alice] [Race] Block One: [1, 64, 1]");
        assertHas(run("cmd Alice rt start", "tick 81"), "[Bob] [Race] GO!!!");
    }

    @Test
    public void aRaceWithUnparsableCornersIsPassedOver() throws Exception
    {
        // The x in Bad's corners can't be read as a number. Loading must skip that race and still
        // load Good.
        Files.writeString(new File(pluginsFolder.getRoot(), "RaceTournaments/races.yml").toPath(), String.join("\n",
            "default: (none)",
            "bad:", "  name: Bad", "  start-line:", "    world: world", "    corners: '[1, x, 60, 64, -2, 3]'",
            "good:", "  name: Good", "  max-players: 10",
            "  start-line:", "    world: world", "    corners: '[0, 4, 64, 65, 5, 5]'",
            "  finish-line:", "    world: world", "    corners: '[0, 4, 64, 65, 40, 40]'", ""));
        start();
        String printed = run("join Alice op", "cmd Alice rt list");
        assertHas(printed, "[Alice] [Race] - Good\n");
        assertLacks(printed, "Bad");
        assertHas(run("hold Alice 369", "click Alice left 1 64 1"), "[Alice] [Race] Block One: [1, 64, 1]");
        assertHas(run("cmd Alice rt join Good", "cmd Alice rt start Good", "tick 1"), "[Alice] [Race] Good racers ready?");
    }

    @Test
    public void reloadReadsTheFilesAgainAndRegistersListenersOnce() throws Exception
    {
        File messages = new File(pluginsFolder.getRoot(), "RaceTournaments/messages.yml");
        Files.writeString(messages.toPath(), dataFile("messages.yml").replace("You joined", "Welcome to"));
        // Bob lacks the admin permission, so his reload is refused before the edited messages.yml
        // is read.
        assertHas(run("join Alice op", "join Bob", "cmd Bob rt reload"), "[Bob] [Race] You need racetournaments.admin for that.");
        assertHas(run("cmd Alice rt reload"), "[Alice] [Race] Race Tournaments reloaded.");
        assertHas(run("cmd Alice rt create Loop"), "[Alice] [Race] Welcome to Loop.");
        String printed = run("hold Alice 369", "click Alice left 1 64 1");
        // Exactly one "Block One" shows that the reload didn't register the click listener a
        // second time.
        assertEquals(printed, 1, printed.split("Block One").length - 1);
    }
}
