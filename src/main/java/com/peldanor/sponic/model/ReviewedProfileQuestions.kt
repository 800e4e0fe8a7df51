/*
 * Defines the profile questions' fixed ranking, rules for accepting a replacement answer, and the
 * logic that picks which questions are still open and in what order. The order map and the rows
 * list both give each question id a weight, and alias ids such as a plain id and its dgx_ or act_
 * variant share one weight, so the two must be edited together. In staging, openQuestions keeps
 * only ids found in the order map and sorts by that weight first; otherwise the sort uses the
 * row's own weight and next rank. rows groups alias ids under one sort weight, a section and
 * English and Polish labels. All members are read-only, so no call order or shared mutable state
 * applies.
 */
package com.peldanor.sponic.model

/**
 * A stateless singleton, so callers can use any member directly with no setup step.
 */
object ReviewedProfileQuestions {
  /**
   * rows refers to this constant, but the order map spells the same id as a literal, so renaming
   * the constant does not update the order map.
   */
  const val AVOID_TOPICS = "avoid_topics"
  /**
   * Lookup weights only, so the entry order in this literal has no effect. In staging,
   * openQuestions drops any row whose id is missing here, and ids with equal weights fall through
   * to the later comparators. For example, location, dgx_place and dgx_location all map to 9.0, so
   * in staging they tie and the row weight decides. avoid_topics (131.0) ranks after the
   * planning_style pair (130.0) even though it is listed before it.
   */
  val order = mapOf(
    "dgx_languages" to 2.0,
    "languages" to 2.0,
    "name" to 3.0,
    "gender" to 5.0,
    "dgx_gender" to 5.0,
    "dgx_daily_activity" to 6.0,
    "daily_activity" to 6.0,
    "interests" to 7.0,
    "act_interest_coverage" to 7.0,
    "st_meet_kinds" to 8.0,
    "location" to 9.0,
    "event_districts" to 10.0,
    "dgx_event_districts" to 10.0,
    "dgx_place" to 9.0,
    "dgx_location" to 9.0,
    "availability" to 11.0,
    "act_availability" to 11.0,
    "intro" to 13.0,
    "city_familiarity" to 116.0,
    "dgx_city_familiarity" to 116.0,
    "nationality" to 119.0,
    "dgx_nationality" to 119.0,
    "social" to 121.0,
    "conversation_load_pref" to 124.0,
    "act_conversation_load" to 124.0,
    "physical_intensity_pref" to 125.0,
    "act_physical_intensity" to 125.0,
    "vibe_indoor_outdoor" to 126.0,
    "act_vibe_indoor_outdoor" to 126.0,
    "alcohol_pref" to 127.0,
    "act_alcohol_pref" to 127.0,
    "host_appetite" to 128.0,
    "act_host_appetite" to 128.0,
    "avoid_topics" to 131.0,
    "planning_style" to 130.0,
    "act_planning_style" to 130.0,
    "group_pref" to 132.0,
    "act_group_pref" to 132.0,
    "gender_comfort" to 134.0,
    "act_gender_comfort" to 134.0,
    "cost_tier" to 136.0,
    "act_cost_tier" to 136.0,
    "duration_pref" to 138.0,
    "act_duration_pref" to 138.0,
    "travel_modes" to 139.0,
    "act_travel_modes" to 139.0,
    "food" to 140.0,
    "dgx_diet" to 140.0,
    "explore_districts" to 141.0,
    "dgx_explore_districts" to 141.0,
    "dgx_allergies" to 201.0)

  /**
   * An empty replacement is accepted only when empty answers are allowed and the committed answer
   * has content; otherwise the number of distinct non-blank values must lie within the bounds.
   */
  fun canReplaceAnswer(
    committed: List<String>,
    replacement: List<String>,
    minItems: Int = 1,
    maxItems: Int = Int.MAX_VALUE,
    allowEmpty: Boolean = true
  ): Boolean {
    // Blank and duplicate entries are removed before counting, so ["a", " ", "a"] counts as one
    // value.
    val values = replacement.filter(String::isNotBlank).distinct()
    // An empty replacement can only clear an existing answer. If the committed list is empty or
    // all blank, this returns false even when allowEmpty is true.
    if (values.isEmpty()) return allowEmpty && committed.any(String::isNotBlank)
    // Negative bounds are clamped to zero, so a negative maxItems rejects every non-empty
    // replacement. Because values is non-empty here, a minItems of 0 acts the same as 1. For
    // example, with minItems 1 and maxItems 3, five distinct values fail this check.
    if (values.size < minItems.coerceAtLeast(0) || values.size > maxItems.coerceAtLeast(0)) {
      return false
    }
    // The replacement is never compared with the committed answer, so resubmitting the same values
    // within the bounds also returns true.
    return true
  }

  /** Whether the question with this id may be answered with an empty value. */
  fun supportsEmptyAnswer(id: String, staging: Boolean, presentation: String?): Boolean =
    id == "act_interest_coverage" || presentation != "single" && (
      id in setOf("dgx_languages", "act_availability") ||
        (staging && id in setOf(
          "dgx_daily_activity",
          "dgx_daily_activity_other",
          "dgx_work_area",
          "dgx_event_districts",
          "dgx_explore_districts",
          "dgx_parenting_ages",
          "st_intent"
        ))
    )

  /** A missing server value counts as visible. */
  fun hydratedInterestVisibility(serverValue: Boolean?): Boolean = serverValue ?: true

  // Sorted by bundled order (staging only), then non-positive weights last,
  // then higher weight first, then by next rank.
  fun openQuestions(rows: List<ReviewedQuestionState>, staging: Boolean): List<ReviewedQuestionState> =
    rows.filter { row ->
        row.id.isNotBlank() && !row.declined &&
        (if (staging) row.values.isEmpty() && row.summary.isBlank() else row.knownness != "known") &&
        (!staging || order.containsKey(row.id))
    }.sortedWith(
      compareBy<ReviewedQuestionState> { if (staging) order[it.id] ?: Double.MAX_VALUE else 0.0 }
        .thenBy { if ((it.weight ?: 1.0) <= 0) 1 else 0 }
        .thenByDescending { it.weight ?: if (it.nextRank < Int.MAX_VALUE) 1.0 else 0.5 }
        .thenBy(ReviewedQuestionState::nextRank)
    )

  // Profile rows: question ids, sort weight, section, and English and Polish labels.
  val rows = listOf(
    ReviewedProfileRow(listOf("dgx_languages", "languages"), 2.0, "about", "Languages", "Języki"),
    ReviewedProfileRow(listOf("name"), 3.0, "about", "Name", "Imię"),
    ReviewedProfileRow(listOf("gender", "dgx_gender"), 5.0, "about", "Gender", "Płeć"),
    ReviewedProfileRow(listOf("dgx_daily_activity", "daily_activity"), 6.0, "about", "Day to day", "Na co dzień"),
    ReviewedProfileRow(listOf("interests", "act_interest_coverage"), 7.0, "likes", "Interests", "Zainteresowania"),
    ReviewedProfileRow(listOf("st_meet_kinds"), 8.0, "people", "Who to meet", "Z kim się spotkać"),
    ReviewedProfileRow(listOf("location", "dgx_place", "dgx_location"), 9.0, "logistics", "Home district", "Dzielnica"),
    ReviewedProfileRow(listOf("event_districts", "dgx_event_districts"), 10.0, "logistics", "Event districts", "Dzielnice wydarzeń", true),
    ReviewedProfileRow(listOf("availability", "act_availability"), 11.0, "logistics", "Usual times", "Zwykłe godziny"),
    ReviewedProfileRow(listOf("intro"), 13.0, "about", "Bio", "O mnie"),
    ReviewedProfileRow(listOf("nationality", "dgx_nationality"), 119.0, "about", "Home country", "Kraj pochodzenia"),
    ReviewedProfileRow(listOf("city_familiarity", "dgx_city_familiarity"), 116.0, "about", "City familiarity", "Znajomość miasta", true),
    ReviewedProfileRow(listOf("social"), 121.0, "about", "Social accounts", "Konta społecznościowe"),
    ReviewedProfileRow(listOf("conversation_load_pref", "act_conversation_load"), 124.0, "likes", "Talking", "Rozmowa"),
    ReviewedProfileRow(listOf("physical_intensity_pref", "act_physical_intensity"), 125.0, "likes", "Activity level", "Aktywność"),
    ReviewedProfileRow(listOf("vibe_indoor_outdoor", "act_vibe_indoor_outdoor"), 126.0, "likes", "Setting", "Miejsce"),
    ReviewedProfileRow(listOf("alcohol_pref", "act_alcohol_pref"), 127.0, "likes", "Alcohol", "Alkohol"),
    ReviewedProfileRow(listOf("host_appetite", "act_host_appetite"), 128.0, "likes", "Hosting", "Organizowanie"),
    ReviewedProfileRow(listOf("planning_style", "act_planning_style"), 130.0, "likes", "Notice", "Wyprzedzenie"),
    ReviewedProfileRow(listOf(AVOID_TOPICS), 131.0, "likes", "Rather not be suggested", "Nie proponuj mi"),
    ReviewedProfileRow(listOf("group_pref", "act_group_pref"), 132.0, "people", "Group size", "Wielkość grupy"),
    ReviewedProfileRow(listOf("gender_comfort", "act_gender_comfort"), 134.0, "people", "Comfort", "Komfort"),
    ReviewedProfileRow(listOf("cost_tier", "act_cost_tier"), 136.0, "logistics", "Comfortable budget", "Komfortowy budżet"),
    ReviewedProfileRow(listOf("duration_pref", "act_duration_pref"), 138.0, "logistics", "Event length", "Długość"),
    ReviewedProfileRow(listOf("travel_modes", "act_travel_modes"), 139.0, "logistics", "Getting around", "Dojazd"),
    ReviewedProfileRow(listOf("food", "dgx_diet"), 140.0, "logistics", "Diet", "Dieta"),
    ReviewedProfileRow(listOf("explore_districts", "dgx_explore_districts"), 141.0, "logistics", "Neighbourhoods to explore", "Dzielnice do odkrycia", true),
    ReviewedProfileRow(listOf("dgx_allergies"), 201.0, "logistics", "Food allergies", "Alergie pokarmowe"),
  )
}
