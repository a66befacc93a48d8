package com.solletec.racetournaments;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnableTest extends ServerTestBase
{
    @Test
    public void enableWritesTheFilesAndACreatedRaceIsListed() throws Exception
    {
        for (String name: new String[] { "config.yml", "messages.yml", "help.yml", "races.yml" })
        {
            assertTrue(name, dataFile(name).length() > 0);
        }
        String printed = run("join Alice op", "cmd Alice rt create Loop", "cmd Alice rt list");
        assertTrue(printed, printed.contains("[Alice] [Race] - Loop (default) (needs start/finish)"));
    }
}
