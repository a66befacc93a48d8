/*
 * Checks the rt help pages through ServerTestBase: each page holds eight command lines, admin-only
 * lines appear only to ops, and bad or out-of-range page numbers are refused. A third test checks
 * that set, clear and toggle given no word or an unknown one list their usages to admins and
 * refuse everyone else.
 */
package com.solletec.racetournaments;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest extends ServerTestBase
{
    /**
     * The limit of -1 keeps trailing empty pieces, so pieces minus one is the match count; for
     * example, "a,b," split on "," gives three pieces, which counts two.
     */
    private static int count(String printed, String part)
    {
        return printed.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void helpShowsEightLinesAPageAndAdminLinesOnlyToAdmins()
    {
        run("join Alice op", "join Bob");
        String page = run("cmd Bob rt");
        assertHas(page, "[Bob] [Race] Help Page 1:", "/rt help [page]");
        // The message is passed first so that a failure shows the whole page.
        assertEquals(page, 8, count(page, "[Bob] [Race] /rt "));
        assertLacks(run("cmd Bob rt help 2"), "/rt create");
        assertHas(run("cmd Alice rt help 2"), "[Alice] [Race] /rt create <race>");
        assertHas(run("cmd Bob rt help x"), "[Bob] [Race] Invalid page number.");
        // Bob has 8 lines on page 1, 1 line on page 2 and no page 3, so a non-admin sees 9 lines
        // in ceil(9/8) = 2 pages.
        assertHas(run("cmd Bob rt help 3"), "[Bob] [Race] Page does not exist.");
    }

    @Test
    public void thePageCountRoundsUp()
    {
        run("join Alice op", "join Bob");
        String last = run("cmd Bob rt help 2");
        assertEquals(last, 1, count(last, "[Bob] [Race] /rt "));
        // Admins reach a third page, so their extra lines push the count past 16.
        assertHas(run("cmd Alice rt help 3"), "[Alice] [Race] Help Page 3:", "/rt reload");
        assertHas(run("cmd Alice rt help 4"), "[Alice] [Race] Page does not exist.");
        assertHas(run("cmd Alice rt help 0"), "[Alice] [Race] Page does not exist.");
    }

    @Test
    public void setClearAndToggleWithoutAKnownWordListTheirCommandsToAdmins()
    {
        run("join Alice op", "join Bob");
        String set = run("cmd Alice rt set");
        assertEquals(set, 8, count(set, "[Alice] [Race] /rt set "));
        assertHas(run("cmd Alice rt clear nothing"), "[Alice] [Race] /rt clear default", "/rt clear finish [race]");
        assertHas(run("cmd Alice rt toggle"), "[Alice] [Race] /rt toggle horse [race]", "/rt toggle autoleave [race]");
        String refused = run("cmd Bob rt set", "cmd Bob rt clear", "cmd Bob rt toggle");
        // All three refusals print nothing beyond the permission message, so no usage line leaks
        // to Bob.
        assertEquals(refused, 3, count(refused, "[Bob] [Race] You need racetournaments.admin for that."));
        assertLacks(refused, "/rt");
    }
}
