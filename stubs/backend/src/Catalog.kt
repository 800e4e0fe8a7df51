/*
 * Stand-in replacement backend for local runs and tests: the fixed reference data a real backend
 * would keep in its tables. That is the interest taxonomy (slug, label, family), the profile
 * questions that profile-acquisition and the profile overview ask, the meet-preference chips, and
 * the two simulated personas of the staff-only ConSim tools. Member data is never seeded here.
 */
package stubs.backend

internal data class Interest(val slug: String, val label: String, val family: String, val keywords: List<String>)

/** One profile question: an attribute on a surface with its options. */
internal data class Question(
    val id: String,
    val surface: String,
    val prompt: String,
    val presentation: String,
    val options: List<Pair<String, String>>,
    val minItems: Int = 1,
    val maxItems: Int = if (presentation == "single") 1 else 12,
    val weight: Double,
    /** Also answered on the week grid, with [Catalog.weekCells]. */
    val weekGrid: Boolean = false,
)

internal data class Persona(val id: String, val slug: String, val name: String, val language: String, val summary: String)

internal object Catalog {
    val interests: List<Interest> = listOf(
        Interest("concerts", "Concerts", "music", listOf("concert", "gig", "live music")),
        Interest("dancing", "Dancing", "music", listOf("dance", "dancing", "salsa")),
        Interest("jazz", "Jazz", "music", listOf("jazz")),
        Interest("museums", "Museums", "culture", listOf("museum", "gallery")),
        Interest("theatre", "Theatre", "culture", listOf("theatre", "theater", "play")),
        Interest("cinema", "Cinema", "culture", listOf("cinema", "film", "movie")),
        Interest("networking", "Networking", "career", listOf("networking", "startup", "career")),
        Interest("coworking", "Coworking", "career", listOf("cowork", "remote work")),
        Interest("language-exchange", "Language exchange", "career", listOf("language", "english", "polish", "tandem")),
        Interest("city-walks", "City walks", "outdoors", listOf("walk", "walking", "stroll")),
        Interest("hiking", "Hiking", "outdoors", listOf("hike", "hiking", "mountain")),
        Interest("day-trips", "Day trips", "outdoors", listOf("trip", "day trip", "excursion")),
        Interest("pottery", "Pottery", "making", listOf("pottery", "ceramic", "clay")),
        Interest("drawing", "Drawing", "making", listOf("drawing", "sketch", "painting")),
        Interest("photography", "Photography", "making", listOf("photo", "camera", "photography")),
        Interest("board-games", "Board games", "games", listOf("board game", "boardgame", "board games")),
        Interest("escape-rooms", "Escape rooms", "games", listOf("escape room")),
        Interest("quiz-nights", "Quiz nights", "games", listOf("quiz", "trivia")),
        Interest("dinners", "Dinners", "food", listOf("dinner", "restaurant", "eat")),
        Interest("coffee", "Coffee", "food", listOf("coffee", "cafe", "café")),
        Interest("cooking", "Cooking", "food", listOf("cook", "cooking", "baking")),
        Interest("wine-tasting", "Wine tasting", "food", listOf("wine")),
        Interest("running", "Running", "sport", listOf("run", "running", "jog")),
        Interest("yoga", "Yoga", "sport", listOf("yoga", "stretch")),
        Interest("climbing", "Climbing", "sport", listOf("climb", "bouldering")),
        Interest("cycling", "Cycling", "sport", listOf("bike", "cycling", "cycle")),
    )

    private val bySlug = interests.associateBy { it.slug }

    fun interest(slug: String): Interest? = bySlug[slug]

    /** A slug's label; unknown slugs are shown humanised ("board-games" → "Board games"). */
    fun label(slug: String): String = bySlug[slug]?.label ?: humanize(slug)

    fun family(slug: String): String = bySlug[slug]?.family ?: "other"

    fun copyKey(slug: String): String = "mobile.interests.taxonomy.$slug"

    fun humanize(slug: String): String =
        slug.replace('-', ' ').replace('_', ' ').trim().replaceFirstChar { it.uppercase() }

    /** Interest slugs whose label or keywords appear in [text]. */
    fun interestsIn(text: String): List<String> {
        val lower = text.lowercase()
        return interests.filter { i -> lower.contains(i.label.lowercase()) || i.keywords.any { lower.contains(it) } }.map { it.slug }
    }

    /** A free-text wish turned into a slug: a known interest when one matches, else its own words. */
    fun slugFor(text: String): String =
        interestsIn(text).firstOrNull()
            ?: text.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(40).ifEmpty { "wish" }

    /** The week grid's cells, "mon_morning" through "sun_evening". */
    val weekCells: List<String> = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun").flatMap { d -> listOf("morning", "afternoon", "evening").map { "${d}_$it" } }

    /** Warsaw's district codes, offered by the district questions. */
    private val districts: List<Pair<String, String>> = listOf(
        "mokotow", "srodmiescie", "wola", "praga_polnoc", "zoliborz", "ochota", "ursynow", "bemowo", "bialoleka",
        "bielany", "praga_poludnie", "rembertow", "targowek", "ursus", "wawer", "wesola", "wilanow", "wlochy",
    ).map { it to humanize(it) }

    val questions: List<Question> = listOf(
        Question("act_interest_coverage", "activity_prefs", "What would you like to do with others?", "multi",
            interests.map { it.slug to it.label }, weight = 7.0),
        Question("act_availability", "activity_prefs", "When are you usually free?", "multi",
            listOf("weekday_evenings" to "Weekday evenings", "weekend_daytime" to "Weekend days", "weekend_evenings" to "Weekend evenings", "weekday_daytime" to "Weekday daytime"),
            maxItems = weekCells.size, weight = 11.0, weekGrid = true),
        Question("act_group_pref", "activity_prefs", "What group size feels best?", "single",
            listOf("pair" to "Just one other person", "small" to "2–4 people", "medium" to "5–8 people", "large" to "A bigger crowd"),
            weight = 132.0),
        Question("act_cost_tier", "activity_prefs", "What budget is comfortable?", "single",
            listOf("free" to "Free", "budget" to "Up to 50 zł", "mid" to "Up to 150 zł", "premium" to "More is fine"),
            weight = 136.0),
        Question("act_conversation_load", "activity_prefs", "How much talking do you enjoy?", "single",
            listOf("low" to "Side by side is fine", "medium" to "Some chatting", "high" to "Lots of conversation"),
            weight = 124.0),
        Question("act_vibe_indoor_outdoor", "activity_prefs", "Indoors or outdoors?", "single",
            listOf("indoor" to "Indoors", "outdoor" to "Outdoors", "both" to "Either"),
            weight = 126.0),
        Question("st_meet_kinds", "social_targets", "Who would you like to meet?", "multi",
            listOf("new_friends" to "New friends", "activity_partners" to "Activity partners", "professional" to "People from my field", "neighbours" to "Neighbours"),
            weight = 8.0),
        Question("dgx_languages", "demographix", "Which languages do you speak?", "multi",
            listOf("pl" to "Polish", "en" to "English", "uk" to "Ukrainian", "de" to "German", "es" to "Spanish", "fr" to "French"),
            weight = 2.0),
        Question("dgx_gender", "demographix", "How do you describe your gender?", "single",
            listOf("female" to "Woman", "male" to "Man", "nonbinary" to "Non-binary", "prefer_not" to "Prefer not to say"),
            weight = 5.0),
        Question("dgx_daily_activity", "demographix", "What fills your days?", "single",
            listOf("working" to "Working", "studying" to "Studying", "parenting" to "Parenting", "between_jobs" to "Between jobs", "retired" to "Retired"),
            weight = 6.0),
        Question("dgx_event_districts", "demographix", "Which parts of Warsaw suit you for events?", "multi",
            districts + ("anywhere" to "All Warsaw"), maxItems = districts.size, weight = 10.0),
        Question("dgx_explore_districts", "demographix", "Which parts of Warsaw would you like to explore?", "multi",
            districts + ("none" to "No particular ones"), maxItems = districts.size, weight = 117.0),
    )

    fun question(id: String): Question? = questions.firstOrNull { it.id == id }

    /** The chips of the meet-preferences card. */
    val meetChips: List<Pair<String, String>> = listOf(
        "same_age" to "People around my age",
        "same_language" to "People who speak my language",
        "newcomers" to "Other newcomers to the city",
        "small_groups" to "Small groups only",
        "women_only" to "Women-only events",
    )

    val personas: List<Persona> = listOf(
        Persona("00000000-0000-4000-8000-00000000c051", "newcomer-anna", "Anna (newcomer)", "en", "Moved to the city last month, shy at first, loves museums."),
        Persona("00000000-0000-4000-8000-00000000c052", "busy-tomasz", "Tomasz (busy parent)", "pl", "Two kids, free on weekend mornings, into cycling."),
    )
}
