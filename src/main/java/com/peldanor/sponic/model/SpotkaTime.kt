/*
 * Converts backend timestamp strings into zoned date-times, instants and epoch milliseconds,
 * reading values that carry no zone as Warsaw time unless another zone is passed. zoneOf resolves
 * a zone name with a Warsaw fallback. parseZoned is the one parser that parseInstant,
 * parseInstantMs and isParseable all go through, so the order in which it tries formats decides
 * every result.
 */
package com.peldanor.sponic.model

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Timezone + recorded-instant semantics of Spotka time. Spotka wall-clock
 * logic runs in Warsaw time (Europe/Warsaw, honouring DST). A naive instant
 * string ("YYYY-MM-DD[THH:mm[:ss]]") is interpreted as Warsaw by default; a
 * string carrying an explicit zone/offset keeps its instant.
 */
object SpotkaTime {

    /** The fixed Spotka timezone. */
    val SPOTKA_ZONE: ZoneId = ZoneId.of("Europe/Warsaw")

    /** Zone for a name, defaulting to Warsaw when blank or invalid. */
    fun zoneOf(timezone: String?): ZoneId {
        val name = timezone?.trim().orEmpty()
        // A blank name becomes the Warsaw id; an unknown one such as "Nowhere/Zone" makes
        // ZoneId.of throw, and runCatching turns that into Warsaw too.
        return runCatching { ZoneId.of(name.ifBlank { SPOTKA_ZONE.id }) }
            .getOrDefault(SPOTKA_ZONE)
    }

    /**
     * Parse a backend timestamp into a [ZonedDateTime]. Accepts:
     *  - an explicit-zone/offset ISO instant ⇒ the same instant in [zone];
     *  - a naive date-time ⇒ interpreted in [zone] (default Warsaw);
     *  - a date-only string ⇒ start of that day in [zone].
     * Returns null when the string is absent or unparseable.
     */
    fun parseZoned(raw: String?, zone: ZoneId = SPOTKA_ZONE): ZonedDateTime? {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return null

        // Each attempt returns from parseZoned on success, and a parse exception falls through to
        // the next format. Zoned forms come first, so an explicit offset keeps its instant and is
        // only re-expressed in zone.
        runCatching { return Instant.parse(text).atZone(zone) }
        runCatching { return OffsetDateTime.parse(text).atZoneSameInstant(zone) }

        // A naive time inside a DST gap is moved forward by the gap length; in an overlap, the
        // earlier offset is used.
        runCatching { return LocalDateTime.parse(text).atZone(zone) }

        // A date-only string becomes midnight in zone, or the first valid time if a DST change
        // skips midnight.
        runCatching { return LocalDate.parse(text).atStartOfDay(zone) }

        return null
    }

    /**
     * Canonical instant for a recorded timestamp: an explicit zone/offset is
     * honoured; a naive value is read as [naiveZone] (default Warsaw).
     */
    fun parseInstant(raw: String?, naiveZone: ZoneId = SPOTKA_ZONE): Instant? =
        parseZoned(raw, naiveZone)?.toInstant()

    /**
     * Milliseconds since the epoch, or null when the timestamp isn't parseable.
     */
    fun parseInstantMs(raw: String?, naiveZone: ZoneId = SPOTKA_ZONE): Long? =
        parseInstant(raw, naiveZone)?.toEpochMilli()

    /** True when the timestamp parses to a real recorded instant. */
    fun isParseable(raw: String?): Boolean = parseInstant(raw) != null
}
