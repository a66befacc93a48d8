/*
 * Plays races end to end through ServerTestBase: joining, leaving, spawn, start countdowns, end,
 * kick, auto start, finishing on the tripwire, auto leave, winners, me, dismounting and quitting.
 * Each test builds its races with setUpRace, whose spawn is at 2 64 z+1, start line at z+5 and
 * finish tripwire at 2 64 z+40. Ticks are run as actions, and a manual start reaches GO after 81
 * ticks.
 */
package com.solletec.racetournaments;

import static org.junit.Assert.assertEquals;

import org.bukkit.entity.Player;
import org.junit.Test;

public class RacingTest extends ServerTestBase
{
    /**
     * Counts every entity in "world"; the tests use it as the number of horses.
     */
    private int horses()
    {
        return server.getWorld("world").getEntities().size();
    }

    @Test
    public void racersListsTheJoinedPlayers()
    {
        setUpRace("Loop", 0);
        assertHas(run("cmd console rt racers Loop"), "[console] [Race] Loop has no racers.");
        // Without a race name, join uses Loop, the default race.
        assertHas(run("join Bob", "cmd Bob rt join", "cmd console rt racers Loop"), "[console] [Race] Racers:", "[console] [Race] - Bob");
    }

    @Test
    public void joinTeleportsToTheSpawnOnAFreeHorse()
    {
        setUpRace("Loop", 0);
        // With z = 0, the spawn is 2 64 1, and a free horse carries the player there.
        assertHas(run("join Bob", "cmd Bob rt join Loop", "look Bob"),
            "[Bob] [Race] You joined Loop.", "Bob is in world at 2.0 64.0 1.0 riding HORSE \"Bob's Horse\"");
        assertHas(run("cmd console rt racers"), "[console] [Race] - Bob");
    }

    @Test
    public void joinIsRefusedWhenJoinedAlreadyFullOrInProgress()
    {
        setUpRace("Loop", 0);
        // Alice leaves because creating Other joined her to it.
        run("cmd Alice rt create Other", "cmd Alice rt leave", "cmd Alice rt set maxplayers 2 Loop");
        run("join Bob", "join Carl", "join Dan", "cmd Bob rt join Loop");
        assertHas(run("cmd Bob rt join Loop"), "[Bob] [Race] You already joined Loop.");
        assertHas(run("cmd Bob rt join Other"), "[Bob] [Race] Leave your race before you join Other.");
        run("cmd Carl rt join Loop");
        // Bob and Carl fill the limit of 2.
        assertHas(run("cmd Dan rt join Loop"), "[Dan] [Race] Loop is full.");
        // Lifting the cap makes the in-progress check, not the full check, refuse Dan.
        run("cmd Alice rt set maxplayers -1 Loop", "cmd Alice rt start Loop", "tick 81");
        // Dan stays where he joined the server, at 0 64 0.
        assertHas(run("cmd Dan rt join Loop", "look Dan"), "[Dan] [Race] Loop is in progress.", "Dan is in world at 0.0 64.0 0.0 on foot");
        assertHas(run("cmd console rt racers Loop"), "- Bob", "- Carl");
        assertLacks(run("cmd console rt racers Loop"), "- Dan");
    }

    @Test
    public void leaveSendsThePlayerBackAndRemovesTheHorse()
    {
        setUpRace("Loop", 0);
        run("join Bob", "cmd Bob rt join Loop");
        // Leaving sends Bob back to 0 64 0, where he joined the server, on foot.
        assertHas(run("cmd Bob rt leave", "look Bob"), "[Bob] [Race] You left Loop.", "Bob is in world at 0.0 64.0 0.0 on foot");
        assertEquals(0, horses());
        assertHas(run("cmd Bob rt leave"), "[Bob] [Race] You have not joined a race.");
        assertHas(run("cmd console rt racers Loop"), "Loop has no racers.");
    }

    @Test
    public void spawnSendsBackOnANewHorseButNotWhileRacing()
    {
        setUpRace("Loop", 0);
        run("join Bob", "cmd Bob rt join Loop", "move Bob 9 64 30");
        assertHas(run("cmd Bob rt spawn", "look Bob"), "[Bob] [Race] Back at the spawn of Loop.",
            "Bob is in world at 2.0 64.0 1.0 riding HORSE \"Bob's Horse\"");
        // The spawn command replaced the horse, so there is still just one.
        assertEquals(1, horses());
        run("cmd Alice rt start", "tick 81", "move Bob 9 64 30");
        // Once the race has started, the spawn command is refused and Bob stays where he was
        // moved.
        assertHas(run("cmd Bob rt spawn", "look Bob"), "[Bob] [Race] Loop is in progress.", "Bob is in world at 9.0 64.0 30.0");
    }

    @Test
    public void startNeedsBothLinesAndARacerThenCountsDownAndOpensTheStartLine()
    {
        run("join Alice op", "cmd Alice rt create Bare");
        // A race with no start line is refused before the racers are checked.
        assertHas(run("cmd Alice rt start Bare"), "[Alice] [Race] Bare needs a start line.");
        setUpRace("Loop", 0);
        assertHas(run("cmd Alice rt start Loop"), "[Alice] [Race] Loop has no racers.");
        run("join Bob", "cmd Bob rt join Loop");
        // Starting prints nothing at once; the countdown comes through the scheduler.
        assertEquals("", run("cmd Alice rt start Loop"));
        // The countdown is "ready?" on tick 1, 3 on tick 21, 2 on tick 41, 1 on tick 61, and GO on
        // tick 81.
        assertEquals("[Bob] [Race] Loop racers ready?\n", run("tick 1"));
        assertEquals("[Bob] [Race] 3\n", run("tick 20"));
        assertHas(run("tick 40"), "[Bob] [Race] 2\n[Bob] [Race] 1\n");
        // Before GO, the start line's blocks still bar the way.
        assertHas(run("block 2 64 5"), "block 2 64 5: 85");
        // At GO, the start line's blocks are removed.
        assertHas(run("tick 20", "block 2 64 5", "block 4 65 5"), "[Bob] [Race] GO!!!", "block 2 64 5: 0", "block 4 65 5: 0");
    }

    @Test
    public void endSendsEveryPlayerOutAndPutsTheStartLineBack()
    {
        setUpRace("Loop", 0);
        run("join Bob", "join Carl", "cmd Bob rt join Loop", "cmd Carl rt join Loop", "cmd Alice rt start Loop", "tick 81");
        // Only the admin is told at once; the racers are sent out a tick later.
        assertEquals("[Alice] [Race] Loop is finished.\n", run("cmd Alice rt end Loop"));
        assertHas(run("tick 1", "look Bob", "block 2 64 5"), "[Bob] [Race] You left Loop.", "[Bob] [Race] Loop is finished.",
            "[Carl] [Race] You left Loop.", "[Carl] [Race] Loop is finished.", "Bob is in world at 0.0 64.0 0.0 on foot",
            "block 2 64 5: 85");
        assertEquals(0, horses());
    }

    @Test
    public void kickFindsThePlayerByTheWholeNameWithoutRegardToCase()
    {
        setUpRace("Loop", 0);
        // The name has a space, so the player is joined and commanded through the server directly.
        Player steve = server.join("Big Steve", false);
        server.dispatchCommand(steve, "rt join Loop");
        // The kick's words are joined into one name and matched without regard to case.
        assertHas(run("cmd Alice rt kick big Steve"),
            "[Big Steve] [Race] You were kicked from Loop.", "[Alice] [Race] Big Steve was kicked from Loop");
        server.dispatchCommand(steve, "rt join Loop");
        // BIG also finds Big Steve, and he is told he left rather than being told he was kicked.
        assertHas(run("cmd Alice rt kick BIG"), "[Big Steve] [Race] You left Loop.", "[Alice] [Race] Big Steve was kicked from Loop");
        assertHas(run("cmd Alice rt kick big"), "[Alice] [Race] Big Steve is not in a race.");
        assertHas(run("cmd Alice rt kick Small Steve"), "[Alice] [Race] Player Small Steve was not found.");
    }

    @Test
    public void autoStartCountsDownFromTheTimerInTensOnceTheMinimumJoined()
    {
        setUpRace("Loop", 0);
        // With a timer of 25 seconds, the notices fall on tens, so the first one says 20.
        run("cmd Alice rt toggle autostart", "cmd Alice rt set minplayers 2", "cmd Alice rt set autostarttimer 25");
        // With fewer than the 2 minimum racers, 100 ticks pass with nothing but the join message.
        assertEquals("", run("join Bob", "cmd Bob rt join Loop", "tick 100").replace("[Bob] [Race] You joined Loop.\n", ""));
        run("join Carl", "cmd Carl rt join Loop");
        // The 20-second notice comes within the 101 ticks after the second racer joins and goes to
        // both racers.
        assertEquals("[Bob] [Race] Loop starts in 20 seconds.\n[Carl] [Race] Loop starts in 20 seconds.\n", run("tick 101"));
        assertEquals("", run("tick 199"));
        // The 10-second notice comes on the 200th tick after that window, that is, 10 seconds at
        // 20 ticks a second.
        assertHas(run("tick 1"), "[Bob] [Race] Loop starts in 10 seconds.");
        assertEquals("", run("tick 119"));
        // "ready?" comes 120 ticks after the 10-second notice, and the usual 80-tick countdown
        // follows.
        assertHas(run("tick 1"), "[Bob] [Race] Loop racers ready?");
        assertHas(run("tick 80"), "[Carl] [Race] 3", "[Carl] [Race] 2", "[Carl] [Race] 1", "[Carl] [Race] GO!!!");
    }

    @Test
    public void autoStartNeedsBothLines()
    {
        run("join Alice op", "cmd Alice rt create Loop", "cmd Alice rt toggle autostart", "cmd Alice rt set minplayers 1",
            "cmd Alice rt leave", "join Bob");
        // Loop has no lines, so auto start never fires even with its minimum of 1 met.
        assertEquals("[Bob] [Race] You joined Loop.\n", run("cmd Bob rt join", "tick 100"));
    }

    @Test
    public void finishKeepsTimesAndPlacesAndTheLastOneStartsAutoLeave()
    {
        setUpRace("Loop", 0);
        run("cmd Alice rt toggle autoleave", "cmd Alice rt set autoleavetimer 10");
        run("join Bob", "join Carl", "join Dan", "cmd Bob rt join", "cmd Carl rt join", "cmd Dan rt join",
            "cmd Alice rt start", "tick 81", "move Bob 2 64 40", "move Carl 2 64 40", "move Dan 2 64 40");
        // The win is broadcast to every racer, Dan included.
        assertHas(run("trip Bob 2 64 40"), "[Bob] [Race] Bob won!", "[Dan] [Race] Bob won!");
        // Bob's second trip after finishing adds no place, as the winners list below shows.
        assertHas(run("trip Carl 2 64 40", "trip Bob 2 64 40"), "[Bob] [Race] Carl placed 2nd!");
        // No auto-leave notice comes while Dan has not finished.
        assertEquals("", run("tick 40"));
        assertHas(run("trip Dan 2 64 40"), "[Carl] [Race] Dan placed 3rd!");
        assertHas(run("cmd console rt winners"), "[console] [Race] 1. - Bob (", "[console] [Race] 2. - Carl (",
            "[console] [Race] 3. - Dan (");
        // There is no fourth place, so Bob was recorded once.
        assertLacks(run("cmd console rt winners"), "4. -");
        // The tick after the last finisher, every racer is told the race ends in the 10 seconds of
        // the auto-leave timer.
        assertEquals("[Bob] [Race] Loop ends in 10 seconds.\n[Carl] [Race] Loop ends in 10 seconds.\n"
            + "[Dan] [Race] Loop ends in 10 seconds.\n", run("tick 1"));
        // 200 ticks are the 10 seconds, after which the racers are sent out.
        assertHas(run("tick 200"), "[Dan] [Race] You left Loop.", "[Dan] [Race] Loop is finished.");
    }

    @Test
    public void onlyAMountedRacerOnATripwireInsideTheFinishLineFinishes()
    {
        setUpRace("Loop", 0);
        // Block 132, the one setUpRace uses for the tripwire, goes at 2 64 41, just outside the
        // finish box at z 40, and block 1 goes at 3 64 40 inside the box. Carl joins while free
        // horses are off, so he is on foot.
        run("block 2 64 41 132", "block 3 64 40 1", "cmd Alice rt toggle horse", "join Carl", "cmd Carl rt join",
            "cmd Alice rt toggle horse", "join Bob", "cmd Bob rt join", "cmd Alice rt start", "tick 81");
        // Outside the box, not a tripwire, and on foot.
        assertEquals("", run("move Bob 2 64 41", "trip Bob 2 64 41", "move Bob 3 64 40", "trip Bob 3 64 40",
            "move Carl 2 64 40", "trip Carl 2 64 40"));
        assertHas(run("move Bob 2 64 40", "trip Bob 2 64 40"), "[Bob] [Race] Bob won!");
    }

    @Test
    public void endingOneRaceLeavesTheFinishLineOfAnother()
    {
        setUpRace("A", 0);
        // B is set up 100 blocks further along z, so its finish tripwire is at 2 64 140.
        setUpRace("B", 100);
        run("join Ann", "join Ben", "cmd Ann rt join A", "cmd Ben rt join B", "cmd Alice rt start A", "cmd Alice rt start B",
            "tick 81", "cmd Alice rt end A", "tick 5", "move Ben 2 64 140");
        // B's finish still works after A has ended.
        assertHas(run("trip Ben 2 64 140"), "[Ben] [Race] Ben won!");
        run("cmd Alice rt end B", "tick 1");
        assertHas(run("cmd console rt winners B"), "[console] [Race] 1. - Ben (");
    }

    @Test
    public void winnersAreRefusedWhileRacing()
    {
        setUpRace("Loop", 0);
        // With no finished race, the winners command reports none rather than an empty list.
        assertHas(run("cmd console rt winners"), "[console] [Race] Loop has no winners.");
        run("join Bob", "join Carl", "cmd Bob rt join", "cmd Carl rt join", "cmd Alice rt start", "tick 81",
            "move Bob 2 64 40", "trip Bob 2 64 40");
        // Winners are refused until the race ends, even after Bob has finished.
        assertHas(run("cmd console rt winners"), "[console] [Race] Loop is in progress.");
        run("cmd Alice rt end", "tick 1");
        assertHas(run("cmd console rt winners"), "[console] [Race] Winners:", "[console] [Race] 1. - Bob (");
    }

    @Test
    public void meShowsTheRaceItsStatusAndTheLastTime()
    {
        assertHas(run("join Bob", "cmd Bob rt me"), "[Bob] [Race] Current Race: (none)", "[Bob] [Race] Race Status: (none)",
            "[Bob] [Race] Last Race Time: 0.0s");
        setUpRace("Loop", 0);
        assertHas(run("cmd Bob rt join", "cmd Bob rt me"), "Current Race: Loop", "Race Status: Waiting for players.");
        assertHas(run("cmd Alice rt start", "tick 1", "cmd Bob rt me"), "Race Status: Starting soon.");
        assertHas(run("tick 80", "cmd Bob rt me"), "Race Status: Race in progress.");
        // The times map holds milliseconds: 12345 prints as 12.345s.
        RaceTournaments.getPlayerTimes().put(server.getPlayer("Bob").getUniqueId(), 12345L);
        assertHas(run("cmd Bob rt me"), "[Bob] [Race] Last Race Time: 12.345s");
        assertHas(run("cmd console rt me"), "[console] [Race] Only a player can do that.");
    }

    @Test
    public void gettingOffTheHorseRemovesItAndLeavesTheRace()
    {
        setUpRace("Loop", 0);
        run("join Bob", "cmd Bob rt join Loop");
        // Getting off removes the horse and the player from the race, and sends him back to 0 64
        // 0.
        assertHas(run("dismount Bob", "look Bob"), "[Bob] [Race] You left Loop.", "Bob is in world at 0.0 64.0 0.0 on foot");
        assertEquals(0, horses());
        assertHas(run("cmd console rt racers Loop"), "Loop has no racers.");
    }

    @Test
    public void quittingLeavesTheRace()
    {
        setUpRace("Loop", 0);
        run("join Bob", "cmd Bob rt join Loop", "quit Bob");
        assertHas(run("cmd console rt racers Loop"), "Loop has no racers.");
        // Quitting also removes the racer's horse.
        assertEquals(0, horses());
    }
}
