/*
 * Three independent pure helpers for the home review screen: paging a capped pick list, finding
 * the earliest upcoming start among time windows in the Europe/Warsaw zone, and validating a
 * featured ordering. nextStart takes the current instant as a parameter, so its result depends
 * only on its inputs.
 */
package com.peldanor.sponic.model

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

internal object HomeReviewPresentation {
    const val PAGE_SIZE = 3
    const val MAX_PICKS = 6

    fun <T> page(items: List<T>, index: Int): List<T> {
        val source = items.take(MAX_PICKS)
        if (source.isEmpty()) return emptyList()
        // The last page is lastIndex / PAGE_SIZE, so six items give pages 0 and 1, and an index of
        // 5 clamps to page 1, which holds items 3..5.
        val boundedIndex = index.coerceIn(0, (source.lastIndex) / PAGE_SIZE)
        return source.drop(boundedIndex * PAGE_SIZE).take(PAGE_SIZE)
    }

    fun nextStart(
        fixed: String?,
        windows: List<HomeReviewWindow>,
        now: Instant,
    ): String? {
        // A parseable fixed instant wins and is returned unchanged; an unparseable one is ignored.
        fixed?.let { runCatching { Instant.parse(it) }.onSuccess { return fixed } }
        val greenhouseZone = ZoneId.of("Europe/Warsaw")
        val today = now.atZone(greenhouseZone).toLocalDate()
        // A window whose end is not after its start runs past midnight into the next day.
        fun endOf(start: LocalTime, end: LocalTime, date: LocalDate): Instant =
            (if (end <= start) date.plusDays(1) else date).atTime(end).atZone(greenhouseZone).toInstant()

        // Windows that fail to parse, or whose dow is outside 1..7, become null and are skipped;
        // the earliest start comes back as an ISO string, or null if none remain.
        return windows.mapNotNull { window ->
            runCatching {
                val start = LocalTime.parse(window.start)
                val end = LocalTime.parse(window.end)
                val startDate = window.date?.takeIf(String::isNotBlank)?.let(LocalDate::parse) ?: run {
                    require(window.dow in 1..7)
                    // Days until the next matching weekday, with today counting as zero: if today
                    // is Friday (5), a dow of 1 gives (1 - 5 + 7) % 7 = 3.
                    today.plusDays(((window.dow - today.dayOfWeek.value + 7) % 7).toLong())
                }
                var date = startDate
                // A weekly overnight window that started last week may still be running now.
                if (window.date.isNullOrBlank() && end <= start) {
                    val overnightStart = date.minusDays(7).atTime(start).atZone(greenhouseZone).toInstant()
                    if (overnightStart <= now && endOf(start, end, date.minusDays(7)) > now) date = date.minusDays(7)
                }
                // Once a window has ended, a weekly one moves a week ahead and a dated one is
                // dropped.
                if (endOf(start, end, date) <= now) {
                    if (window.date.isNullOrBlank()) date = date.plusDays(7) else return@runCatching null
                }
                date.atTime(start).atZone(greenhouseZone).toInstant()
            }.getOrNull()
        }.minOrNull()?.toString()
    }

    fun featuredOrder(
        full: List<String>,
        featured: List<String>,
        displayed: List<String> = full,
    ): List<String>? {
        // Featured must be three distinct displayed entries; the result lists them first, then the
        // rest of displayed, then full, without duplicates, and null if that exceeds 40.
        if (featured.size != 3 || featured.distinct().size != 3 || featured.any { it !in displayed }) return null
        val reordered = (featured + displayed + full).distinct()
        return reordered.takeIf { it.size <= 40 }
    }
}
