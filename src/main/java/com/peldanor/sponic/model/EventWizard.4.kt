/*
 * Gates a multi-step event editing wizard. canAdvance judges whether a step's draft values are
 * complete enough to move on. stepIsDirty compares a draft with one reseeded from the source, and
 * stepMutations turns a dirty step into update mutations. pendingStepKeys walks the steps from
 * stepsFor, skips review and keeps the dirty ones; the dismiss and close-prompt checks build on
 * that list. Dirtiness always reseeds via seedDraft, so the same draft can change status if the
 * source or the clock moves.
 */
package com.peldanor.sponic.model

import java.time.ZonedDateTime

// This part holds the checks that decide whether a wizard step can advance, whether a step has
// unsaved changes, which steps are pending, and which mutations a step produces. The members below
// are declared elsewhere in the object:
//   fun finiteCoordPair(lat: Double?, lng: Double?): Pair<Double, Double>?
//   fun warsawNow(): ZonedDateTime
//   fun effectiveTimeWindows(source: Source?): List<Window>
//   fun stepsFor(source: Source?, now: ZonedDateTime): List<Step>
//   fun hasFixedLocation(source: Source): Boolean
//   fun validateTimeWindows(windows: List<Window>, now: ZonedDateTime): Boolean
//   fun normalizeLanguageCodes(languages: List<String>): List<String>
//   fun costNeedsNewChoice(draft: Draft): Boolean
//   fun normalizeCostModel(value: String): String
//   fun normalizeVisibility(value: String): String
//   fun normalizeGenderPreference(value: String): String
//   fun clampPartySize(minCapacity: Int?, capacity: Int?): PartySize
//   fun normalizeTimeWindows(list: List<Window>, now: ZonedDateTime = warsawNow()): List<Window>
//   fun seedDraft(source: Source?, now: ZonedDateTime = warsawNow()): Draft
//   fun hasPublishableDescription(description: String, activityId: String?, theme: String?): Boolean
object EventWizard {
    /**
     * Null gives false. The check is true only when the trimmed name equals the fixed placeholder
     * text, there is no venue id, the source is not flagged as having no fixed venue, and there is
     * no finite coordinate pair.
     */
    fun isServerSeedPlace(source: Source?): Boolean {
        if (source == null) return false
        val name = source.locationName.trim()
        return name == "A public place near the host" &&
            source.locationVenueId?.trim().isNullOrEmpty() &&
            !source.locationNoFixedVenue &&
            finiteCoordPair(source.locationLat, source.locationLng) == null
    }

    /**
     * Excludes the server placeholder first, so a placeholder place never counts as a name-only
     * place.
     */
    fun nameOnlyUnpinnedPlace(source: Source?): Boolean {
        if (source == null || isServerSeedPlace(source)) return false
        val name = source.locationName.trim()
        // A source counts as generated when it has a non-blank sourceCityEventId or a non-blank
        // eventStartsAt; only such sources can yield true.
        val fromGenerated = !source.sourceCityEventId?.trim().isNullOrEmpty() ||
            !source.eventStartsAt?.trim().isNullOrEmpty()
        return fromGenerated && name.isNotEmpty() && !source.locationNoFixedVenue && !hasFixedLocation(source)
    }

    /**
     * Zero is rejected along with unparsable input: "0.00" parses to 0.0 and fails, and "" parses
     * to null and fails.
     */
    fun isValidPrice(value: String): Boolean {
        val n = parseOptionalCostPrice(value)
        return n != null && n > 0
    }

    fun parseOptionalCostPrice(pricePln: String?): Double? {
        val trimmed = pricePln?.trim() ?: return null
        if (trimmed.isEmpty()) return null
        // Accepts only unsigned digits with at most one dot and digits after it, so "12.", "-3",
        // "1e2" and "1,5" all give null while ".5" is allowed.
        if (!Regex("""^(?:\d+|\d+\.\d+|\.\d+)$""").matches(trimmed)) return null
        // Up to two decimals: parsed exactly as whole grosze, without going through a float.
        val fraction = if (Regex("""^(?:\d+|\d+\.\d{1,2}|\.\d{1,2})$""").matches(trimmed)) {
            val parts = trimmed.split('.', limit = 2)
            // An empty integer part, as in ".5", becomes "0". A digit string too long for a Long
            // makes the whole parse return null.
            val major = parts[0].ifEmpty { "0" }.toLongOrNull() ?: return null
            if (major !in 0L..100_000L) return null
            // The fraction is padded to two digits, so "12.5" becomes 12 and "50", giving 1250
            // grosze and a result of 12.5.
            val cents = (parts.getOrNull(1) ?: "").padEnd(2, '0').take(2).toLongOrNull() ?: return null
            val grosze = major * 100 + cents
            // Caps the amount at 100,000.00. "100000.01" passes the major check but reaches
            // 10,000,001 grosze and is rejected.
            if (grosze !in 0L..10_000_000L) return null
            grosze / 100.0
        } else {
            // More than two decimals: rounded to the nearest grosz.
            val value = trimmed.toDoubleOrNull() ?: return null
            // The range is checked before rounding: "1.239" gives 123.9, rounds to 124 and returns
            // 1.24, and "99999.999" passes and rounds up to exactly 100000.0.
            if (value < 0.0 || value > 100_000.0) return null
            val rounded = Math.round(value * 100)
            if (rounded !in 0L..10_000_000L) return null
            rounded / 100.0
        }
        return fraction
    }

    /**
     * Unknown step keys never advance. The time step is judged against the draft's seededAt when
     * set, else warsawNow(), so a draft opened earlier is checked against its opening moment.
     */
    fun canAdvance(stepKey: String, draft: Draft): Boolean {
        return when (stepKey) {
            "language" -> draft.automaticLanguageManagement || normalizeLanguageCodes(draft.languages).isNotEmpty()
            "review" ->
                draft.title.trim().isNotEmpty() &&
                    hasPublishableDescription(draft.description, draft.activityId, draft.theme)
            "cost" -> {
                // A locked cost always lets the step advance, whatever the model or price holds.
                if (draft.costLocked) {
                    true
                } else if (costNeedsNewChoice(draft)) {
                    false
                } else {
                    // Only the host_priced model demands a price, and that price must parse and be
                    // above zero.
                    normalizeCostModel(draft.costModel) != "host_priced" || isValidPrice(draft.pricePln)
                }
            }
            "time" -> validateTimeWindows(
                draft.windows,
                draft.seededAt ?: warsawNow(),
            )
            "audience" -> true
            "details" -> draft.title.trim().isNotEmpty()
            "location" -> {
                // A location marked TBD always blocks advancing, even when it is locked.
                if (draft.locationTbd) {
                    false
                } else {
                    // Otherwise, a locked location passes. An unlocked one needs a non-blank name
                    // plus a preserved location, a finite pin, or private visibility.
                    draft.locationLocked ||
                        (draft.locationName.trim().isNotEmpty() &&
                            (
                                draft.locationPreserved ||
                                    finiteCoordPair(draft.locationLat, draft.locationLng) != null ||
                                    normalizeVisibility(draft.visibility) == "private"
                            ))
                }
            }
            else -> false
        }
    }

    /** True exactly when only the map pin blocks advancing: a name is present and every
     * other Location gate passes. */
    fun placeNeedsPin(draft: Draft): Boolean =
        !draft.locationLocked &&
            !draft.locationTbd &&
            draft.locationName.trim().isNotEmpty() &&
            !canAdvance("location", draft)

    /**
     * True when the draft's values for one wizard step differ from the draft seeded
     * from [source]; stepMutations only maps dirty steps.
     */
    fun stepIsDirty(stepKey: String, draft: Draft, source: Source?, now: ZonedDateTime = warsawNow()): Boolean {
        // The comparison baseline is rebuilt from the source on every call with the given now, not
        // cached.
        val seeded = seedDraft(source, now)
        return when (stepKey) {
            "language" -> seeded.languages != normalizeLanguageCodes(draft.languages)

            "audience" -> {
                // A source lacking either capacity bound always makes the audience step dirty.
                if (source == null || source.capacity == null || source.minCapacity == null) {
                    true
                } else {
                    // The comparison runs after clamping, so draft sizes that clamp to the seeded
                    // values count as unchanged.
                    val size = clampPartySize(draft.minCapacity, draft.capacity)
                    !(
                        seeded.minCapacity == size.minCapacity &&
                            seeded.capacity == size.capacity &&
                            seeded.genderPreference == normalizeGenderPreference(draft.genderPreference) &&
                            seeded.visibility == normalizeVisibility(draft.visibility)
                    )
                }
            }

            "details" -> {
                // A seeded description equal to the default prompt text keeps this step dirty even
                // if nothing was edited. A null theme and a blank theme compare as equal.
                !(seeded.title == draft.title.trim() && seeded.description == draft.description.trim() &&
                    seeded.description != "Use the wizard to describe this event." &&
                    (seeded.theme ?: "").trim() == (draft.theme ?: "").trim())
            }

            "location" -> {
                // A locked location is never dirty, and a source with no fixed venue is always
                // dirty.
                if (draft.locationLocked) {
                    false
                } else if (source?.locationNoFixedVenue == true) {
                    true
                } else if (finiteCoordPair(source?.locationLat, source?.locationLng) != null &&
                    (source?.locationGeoConfidence ?: "").trim().lowercase() != "exact" &&
                    finiteCoordPair(draft.locationLat, draft.locationLng) != null &&
                    !draft.locationTbd
                ) {
                    // A stored pin that is not exact, with a draft pin set, always needs confirming.
                    true
                } else {
                    // Text fields are compared trimmed, while latitude and longitude are compared
                    // as exact nullable Double values.
                    !(
                        seeded.locationName == draft.locationName.trim() &&
                            seeded.locationDistrict == draft.locationDistrict.trim() &&
                            seeded.locationTbd == draft.locationTbd &&
                            seeded.locationLat == draft.locationLat &&
                            seeded.locationLng == draft.locationLng &&
                            seeded.locationNote == draft.locationNote.trim()
                        )
                }
            }

            "time" -> {
                // Only the time note is compared trimmed here; the windows are compared after
                // normalizing.
                val timeIsPristine = seeded.timeNote == draft.timeNote.trim()
                val windowsPresent = effectiveTimeWindows(source).isNotEmpty()
                val datesRolledForward = seeded.datesRolledForward
                if (!windowsPresent) {
                    // Without explicit windows on the source, the step always counts as dirty.
                    true
                } else if (datesRolledForward) {
                    true
                } else {
                    // Both sides go through normalizeTimeWindows with its default clock, so
                    // formatting differences alone do not mark the step dirty.
                    val normalized = normalizeTimeWindows(seeded.windows)
                    val windowsPristine = normalized == normalizeTimeWindows(draft.windows)
                    if (windowsPristine && timeIsPristine) {
                        false
                    } else {
                        true
                    }
                }
            }

            "cost" -> {
                // A locked cost is never dirty, so stepMutations emits nothing for it.
                if (draft.costLocked) {
                    false
                } else {
                    val storedRawModel = source?.costModel
                    // No stored, non-blank cost model to anchor a pristine
                    // comparison against: treat this as always-pending, never
                    // a vacuous "pristine".
                    if (storedRawModel == null || storedRawModel.isBlank()) {
                        true
                    } else {
                        val normalizedModel = normalizeCostModel(draft.costModel)
                        val modelChanged = seeded.costModel != normalizedModel
                        val noteChanged = seeded.costNote != draft.costNote.trim()
                        val sponsorChanged = seeded.sponsorName != draft.sponsorName.trim()
                        // A price edit only counts under host_priced; changing the price field
                        // under another model leaves the step clean.
                        val priceChanged = normalizedModel == "host_priced" &&
                            seeded.pricePln != draft.pricePln.trim()
                        modelChanged || noteChanged || sponsorChanged || priceChanged
                    }
                }
            }

            "review" -> false
            else -> false
        }
    }

    /** Every non-review step that is currently dirty (in-progress local state). */
    fun pendingStepKeys(draft: Draft, source: Source?, now: ZonedDateTime = warsawNow()): List<String> =
        stepsFor(source, now).map { it.key }.filter { it != "review" }.filter { stepIsDirty(it, draft, source, now) }

    /** The pending steps that can currently advance. */
    fun pendingStepKeysForDismiss(draft: Draft, source: Source?, now: ZonedDateTime = warsawNow()): List<String> =
        pendingStepKeys(draft, source, now).filter { key -> canAdvance(key, draft) }

    /** Close-decision rule: only a non-draft event with changes since opening and pending steps prompts. */
    fun closeNeedsUnsavedPrompt(status: String?, draft: Draft, opened: Draft?, source: Source?, now: ZonedDateTime = warsawNow()): Boolean {
        // The status is compared trimmed and lowercased. A null, blank or draft status never
        // prompts.
        val normalizedStatus = status?.trim()?.lowercase().orEmpty()
        if (normalizedStatus.isEmpty() || normalizedStatus == "draft") return false
        // A draft equal to the snapshot taken when the wizard opened never prompts. A null
        // snapshot skips this check and falls through to the pending-step test.
        if (opened != null && draft == opened) return false
        return pendingStepKeys(draft, source, now).isNotEmpty()
    }

    /** Maps one dirty step to the mutations it produces. */
    fun stepMutations(stepKey: String, draft: Draft, source: Source?): List<Mutation> {
        // Clean steps yield an empty list. The seed here uses the default clock, so it can differ
        // from a stepIsDirty call made with an explicit now.
        if (!stepIsDirty(stepKey, draft, source)) return emptyList()
        val seeded = seedDraft(source)
        return when (stepKey) {
            "language" -> listOf(Mutation.Languages(normalizeLanguageCodes(draft.languages)))
            "time" -> listOf(Mutation.Time(normalizeTimeWindows(draft.windows), draft.timeNote.trim()))
            "cost" -> {
                val model = normalizeCostModel(draft.costModel)
                val price = draft.pricePln.trim()
                listOf(
                    Mutation.Cost(
                        costModel = model,
                        pricePln = if (model == "host_priced") parseOptionalCostPrice(price) else null,
                        costNote = draft.costNote.trim(),
                        sponsorName = draft.sponsorName.trim(),
                    ),
                )
            }
            "audience" -> {
                // Yields zero, one or two mutations: size and gender go together in one mutation,
                // and visibility goes in another.
                val parties = mutableListOf<Mutation>()
                val size = clampPartySize(draft.minCapacity, draft.capacity)
                if (
                    seeded.minCapacity != size.minCapacity ||
                    seeded.capacity != size.capacity ||
                    seeded.genderPreference != normalizeGenderPreference(draft.genderPreference)
                ) {
                    parties += Mutation.Audience(
                        genderPreference = normalizeGenderPreference(draft.genderPreference),
                        minCapacity = size.minCapacity,
                        capacity = size.capacity,
                    )
                }
                // A visibility change is emitted only when there is no source or the viewer owns
                // it; otherwise the change is dropped.
                if ((source == null || source.viewerIsOwner) && seeded.visibility != normalizeVisibility(draft.visibility)) {
                    parties += Mutation.Visibility(normalizeVisibility(draft.visibility))
                }
                parties
            }
            "details" -> listOf(
                Mutation.Details(draft.title.trim(), draft.description.trim(), (draft.theme ?: "").trim()),
            )
            "location" -> listOf(
                Mutation.Location(
                    locationName = draft.locationName.trim(),
                    locationDistrict = draft.locationDistrict.trim(),
                    locationLat = draft.locationLat,
                    locationLng = draft.locationLng,
                    locationNote = draft.locationNote.trim(),
                    locationTbd = false,
                ),
            )
            else -> emptyList()
        }
    }
}
