/*
 * Checks EventWizard's time-window helpers against a fixed now on a Wednesday afternoon in Warsaw.
 * They convert event instants into a local window with a default end, validate a list of windows,
 * and move windows whose date has passed. A window carries a day of week counted from 1 for
 * Monday, a start and an end time, and an optional date.
 */
package com.peldanor.sponic.model

import com.peldanor.sponic.model.EventWizard.TimeProblem
import com.peldanor.sponic.model.EventWizard.Window
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EventWizardTimeWindowsTest {
    // Wednesday 2026-12-16, 14:00 in Warsaw
    private val now = ZonedDateTime.of(2026, 12, 16, 14, 0, 0, 0, ZoneId.of("Europe/Warsaw"))

    @Test
    fun eventTimesBecomeAWarsawWindowWithADefaultEnd() {
        // 18:00Z is 19:00 in Warsaw in December (UTC+1); with no end given the window runs two
        // hours, and the 18th is a Friday, so dow is 5.
        val window = EventWizard.windowFromEventTimes("2026-12-18T18:00:00Z", null)!!
        assertEquals(Window(dow = 5, start = "19:00", end = "21:00", date = "2026-12-18"), window)
        // 21:30Z is 22:30 local; two hours later would pass midnight, so the end is capped at
        // 23:59.
        assertEquals("23:59", EventWizard.windowFromEventTimes("2026-12-18T21:30:00Z", null)!!.end)
    }

    @Test
    fun timeWindowsAreJudgedAgainstNow() {
        assertEquals(TimeProblem.EMPTY, EventWizard.timeWindowsProblem(emptyList(), now))
        assertEquals(TimeProblem.INVALID_RANGE,
            EventWizard.timeWindowsProblem(listOf(Window(4, "20:00", "19:00")), now))
        assertEquals(TimeProblem.PAST,
            EventWizard.timeWindowsProblem(listOf(Window(3, "13:00", "15:00", "2026-12-16")), now))
        val friday = Window(5, "19:00", "21:00", "2026-12-18")
        assertEquals(TimeProblem.DUPLICATE, EventWizard.timeWindowsProblem(listOf(friday, friday), now))
        // A window today starting at 16:00, after now, is accepted alongside the Friday one.
        assertNull(EventWizard.timeWindowsProblem(listOf(friday, Window(3, "16:00", "18:00", "2026-12-16")), now))
    }

    @Test
    fun lapsedWindowsRollToTodayOrTomorrow() {
        // Both windows are on Monday the 14th, already past. The 16:00 one still fits today after
        // 14:00 and moves to the 16th, while the 10:00 one does not and moves to the 17th.
        val rolled = EventWizard.rollLapsedTimeWindows(
            listOf(Window(1, "16:00", "18:00", "2026-12-14"), Window(1, "10:00", "12:00", "2026-12-14")),
            now,
        )
        assertEquals(listOf("2026-12-16", "2026-12-17"), rolled.map { it.date })
        // At 18:00 the default window is expected on the following day.
        assertEquals("2026-12-17", EventWizard.defaultDateTimeWindow(now.withHour(18)).date)
    }
}
