/*
 * Holds the fixed option catalogues for a reviewed onboarding flow, plus small helpers that derive
 * answers and storage identities from them. Each catalogue is a list of ReviewChoice values built
 * from a code, a dotted key and a display label; fieldTopics links work codes to topic codes, and
 * steps lists the step names in order. spokenSeed picks a default spoken-language list through
 * spokenCode, and workAnswers keeps work answers only for some daily activities. draftIdentity
 * resolves a provider-tagged subject, trying an explicit value first and then token payloads read
 * by tokenSubject. draftPrefix hashes a backend and subject into a storage key prefix, and
 * productionDisplayName chooses between a stored nickname and a first name.
 */
package com.peldanor.sponic.model

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.util.Base64

/**
 * Every member is a read-only val or a function that keeps nothing between calls, so the object
 * has no mutable state; the lists are built once, when the object is first initialised.
 */
object ReviewedOnboarding {
    /**
     * Each band code is reused as the suffix of its key, so "18_21" becomes the key
     * "mobile.acquire.dgx_age_band.18_21". The label is only filled in for "62_plus", where the
     * literal "62+" is used.
     */
    val age = listOf(
        "18_21", "22_25", "26_29", "30_33", "34_37", "38_41", "42_45", "46_49", "50_53", "54_57", "58_61", "62_plus",
    ).map { ReviewChoice(it, "mobile.acquire.dgx_age_band.$it", if (it == "62_plus") "62+" else "") }

    /**
     * Every code in this list also appears as a key in fieldTopics, so looking up a chosen work
     * code there returns a list rather than null.
     */
    val work = listOf(
        ReviewChoice("tech", "mobile.acquire.dgx_work_area.review_tech", "Tech & engineering"),
        ReviewChoice("business", "mobile.acquire.dgx_work_area.review_business", "Business & operations"),
        ReviewChoice("finance", "mobile.acquire.dgx_work_area.review_finance", "Finance & accounting"),
        ReviewChoice("marketing", "mobile.acquire.dgx_work_area.review_marketing", "Marketing & comms"),
        ReviewChoice("creative", "mobile.acquire.dgx_work_area.review_creative", "Design, arts & media"),
        ReviewChoice("people_hr", "mobile.acquire.dgx_work_area.review_people_hr", "People & HR"),
        ReviewChoice("law_admin", "mobile.acquire.dgx_work_area.review_law_admin", "Law & admin"),
        ReviewChoice("health", "mobile.acquire.dgx_work_area.review_health", "Health & wellbeing"),
        ReviewChoice("education", "mobile.acquire.dgx_work_area.review_education", "Education & research"),
        ReviewChoice("hospitality", "mobile.acquire.dgx_work_area.review_hospitality", "Hospitality, retail & services"),
        ReviewChoice("trades", "mobile.acquire.dgx_work_area.review_trades", "Construction & skilled trades"),
        ReviewChoice("other", "mobile.acquire.dgx_work_area.review_other", "Something else"),
    )

    /**
     * Only "student", "employed" and "self_employed" make workAnswers keep any work answers; a day
     * made up only of "parenting" or "other" discards them.
     */
    val day = listOf(
        ReviewChoice("student", "mobile.acquire.dgx_daily_activity.studying", "Studying"),
        ReviewChoice("employed", "mobile.acquire.dgx_daily_activity.organisation", "Working for an organisation"),
        ReviewChoice("self_employed", "mobile.acquire.dgx_daily_activity.self_employed", "Working for myself"),
        ReviewChoice("parenting", "mobile.acquire.dgx_daily_activity.parenting", "Parenting"),
        ReviewChoice("other", "mobile.acquire.dgx_daily_activity.something_else", "Something else"),
    )

    /**
     * Short list of languages. Each code except "other" also occurs in spokenAll, so a code chosen
     * here can be matched against the full catalogue.
     */
    val spoken = listOf(
        ReviewChoice("polish", "mobile.acquire.dgx_languages.polish", "Polish"),
        ReviewChoice("english", "mobile.acquire.dgx_languages.english", "English"),
        ReviewChoice("ukrainian", "mobile.acquire.dgx_languages.ukrainian", "Ukrainian"),
        ReviewChoice("russian", "mobile.acquire.dgx_languages.russian", "Russian"),
        ReviewChoice("belarusian", "mobile.acquire.dgx_languages.belarusian", "Belarusian"),
        ReviewChoice("german", "mobile.acquire.dgx_languages.german", "German"),
        ReviewChoice("french", "mobile.acquire.dgx_languages.french", "French"),
        ReviewChoice("spanish", "mobile.acquire.dgx_languages.spanish", "Spanish"),
        ReviewChoice("italian", "mobile.acquire.dgx_languages.italian", "Italian"),
        ReviewChoice("other", "mobile.acquire.dgx_languages.other", "Another language"),
    )

    /**
     * The codes do not match their key suffixes, for example "close_friends" pairs with
     * "who_new_friends". Code lookups and key lookups are therefore not interchangeable.
     */
    val who = listOf(
        ReviewChoice("close_friends", "mobile.pre_interview.who_new_friends", "New friends"),
        ReviewChoice("activity_buddies", "mobile.pre_interview.who_buddies", "Activity buddies"),
        ReviewChoice("professional_network", "mobile.pre_interview.who_field", "People in my field"),
        ReviewChoice("plan_with_friends", "mobile.pre_interview.who_my_friends", "My own friends"),
    )

    val availability = listOf(
        ReviewChoice("", "mobile.acquire.act_availability.weekday_daytime", ""),
        ReviewChoice("", "mobile.acquire.act_availability.weekday_evenings", ""),
        ReviewChoice("weekend_daytime", "mobile.acquire.act_availability.weekend_daytime", "Weekend days"),
        ReviewChoice("weekend_evenings", "mobile.acquire.act_availability.weekend_evenings", "Weekend evenings"),
        ReviewChoice("varies", "mobile.acquire.act_availability.varies", "It varies"),
    )

    val districts = listOf(
        ReviewChoice("mokotow", "", "Mokot\u00f3w"), ReviewChoice("srodmiescie", "", ""),
        ReviewChoice("wola", "", "Wola"), ReviewChoice("praga_polnoc", "", "Praga-P\u00f3\u0142noc"),
        ReviewChoice("zoliborz", "", "\u017boliborz"), ReviewChoice("ochota", "", "Ochota"),
        ReviewChoice("ursynow", "", "Ursyn\u00f3w"), ReviewChoice("bemowo", "", "Bemowo"),
        ReviewChoice("bialoleka", "", ""), ReviewChoice("bielany", "", "Bielany"),
        ReviewChoice("praga_poludnie", "", ""),
        ReviewChoice("rembertow", "", "Rembert\u00f3w"), ReviewChoice("targowek", "", "Targ\u00f3wek"),
        ReviewChoice("ursus", "", "Ursus"), ReviewChoice("wawer", "", "Wawer"),
        ReviewChoice("wesola", "", "Weso\u0142a"), ReviewChoice("wilanow", "", "Wilan\u00f3w"),
        ReviewChoice("wlochy", "", "W\u0142ochy"),
    )

    /**
     * Maps a work code to topic codes. The same topic can sit under several work areas
     * ("networking" appears under six), so merging the lists for more than one work answer can
     * repeat topics unless the caller removes duplicates. "other" maps to an empty list, and a
     * code that is not a key gives null from get.
     */
    val fieldTopics = mapOf(
        "tech" to listOf("tech_maker", "networking"),
        "creative" to listOf("creative_workshops", "drawing_painting", "crafts_handmade", "music_making", "photography"),
        "health" to listOf("wellness_spa", "mindfulness", "fitness_gym"),
        "business" to listOf("networking", "coworking"),
        "finance" to listOf("networking", "coworking"),
        "marketing" to listOf("networking", "creative_workshops"),
        "people_hr" to listOf("networking", "coworking"),
        "law_admin" to listOf("networking", "coworking"),
        "education" to listOf("book_clubs", "language_exchange"),
        "science" to listOf("science_interactive", "interactive_museums"),
        "trades" to listOf("crafts_handmade", "tech_maker"),
        "hospitality" to listOf("food_dining", "street_food", "culinary_workshops"),
        "other" to emptyList(),
    )

    /**
     * Thirteen step names, kept in flow order. Some share a name with a catalogue here (spoken,
     * age, day, who, districts, availability), while the others have no option list in this
     * object.
     */
    val steps = listOf("language", "spoken", "name", "about", "age", "gender", "day", "plans", "want", "who", "location", "districts", "availability")
    /**
     * Full language catalogue. Codes are mostly the lowercased label, with spaces and punctuation
     * turned into underscores and brackets dropped; for example "Tonga (Tonga Islands)" becomes
     * "tonga_tonga_islands". The Greek entry is an exception: its code is simply "greek".
     */
    val spokenAll = listOf(
        ReviewChoice("", "", ""), ReviewChoice("afar", "aa", "Afar"),
        ReviewChoice("afrikaans", "", "Afrikaans"), ReviewChoice("akan", "", "Akan"),
        ReviewChoice("albanian", "", "Albanian"),
        ReviewChoice("american_sign_language", "", "American Sign Language"),
        ReviewChoice("amharic", "", "Amharic"), ReviewChoice("arabic", "", "Arabic"),
        ReviewChoice("aragonese", "", "Aragonese"), ReviewChoice("armenian", "", "Armenian"),
        ReviewChoice("assamese", "", "Assamese"), ReviewChoice("avaric", "", "Avaric"),
        ReviewChoice("aymara", "", "Aymara"), ReviewChoice("azerbaijani", "", "Azerbaijani"),
        ReviewChoice("bambara", "", "Bambara"), ReviewChoice("bashkir", "", "Bashkir"),
        ReviewChoice("basque", "", "Basque"), ReviewChoice("belarusian", "", "Belarusian"),
        ReviewChoice("bengali", "", "Bengali"), ReviewChoice("bislama", "", "Bislama"),
        ReviewChoice("bosnian", "", "Bosnian"), ReviewChoice("breton", "", "Breton"),
        ReviewChoice("bulgarian", "", "Bulgarian"), ReviewChoice("burmese", "", "Burmese"),
        ReviewChoice("catalan", "", "Catalan"), ReviewChoice("chamorro", "", "Chamorro"),
        ReviewChoice("chechen", "", "Chechen"), ReviewChoice("chichewa", "", "Chichewa"),
        ReviewChoice("chinese", "", "Chinese"), ReviewChoice("chuvash", "", "Chuvash"),
        ReviewChoice("cornish", "", "Cornish"), ReviewChoice("corsican", "", "Corsican"),
        ReviewChoice("cree", "", "Cree"), ReviewChoice("croatian", "", "Croatian"),
        ReviewChoice("czech", "", "Czech"), ReviewChoice("danish", "", "Danish"),
        ReviewChoice("dhivehi", "", "Dhivehi"), ReviewChoice("dutch", "", "Dutch"),
        ReviewChoice("", "", ""), ReviewChoice("english", "", "English"),
        ReviewChoice("estonian", "", "Estonian"), ReviewChoice("", "ee", ""),
        ReviewChoice("faroese", "", "Faroese"), ReviewChoice("fijian", "", "Fijian"),
        ReviewChoice("filipino", "", "Filipino"), ReviewChoice("finnish", "", "Finnish"),
        ReviewChoice("french", "", "French"), ReviewChoice("fulah", "ff", "Fulah"),
        ReviewChoice("galician", "", "Galician"), ReviewChoice("ganda", "", "Ganda"),
        ReviewChoice("georgian", "", "Georgian"), ReviewChoice("german", "", "German"),
        ReviewChoice("guarani", "", "Guarani"), ReviewChoice("gujarati", "", "Gujarati"),
        ReviewChoice("haitian", "", "Haitian"), ReviewChoice("hausa", "", "Hausa"),
        ReviewChoice("hebrew", "", "Hebrew"), ReviewChoice("herero", "", "Herero"),
        ReviewChoice("hindi", "", "Hindi"), ReviewChoice("hiri_motu", "", "Hiri Motu"),
        ReviewChoice("hungarian", "", "Hungarian"), ReviewChoice("icelandic", "", "Icelandic"),
        ReviewChoice("igbo", "", "Igbo"), ReviewChoice("indonesian", "", "Indonesian"),
        ReviewChoice("inuktitut", "", "Inuktitut"), ReviewChoice("inupiaq", "", "Inupiaq"),
        ReviewChoice("irish", "", "Irish"), ReviewChoice("iron_ossetic", "", "Iron Ossetic"),
        ReviewChoice("italian", "", "Italian"), ReviewChoice("japanese", "", "Japanese"),
        ReviewChoice("javanese", "", "Javanese"), ReviewChoice("kalaallisut", "", "Kalaallisut"),
        ReviewChoice("kannada", "", "Kannada"), ReviewChoice("kanuri", "", "Kanuri"),
        ReviewChoice("kashmiri", "", "Kashmiri"), ReviewChoice("", "kk", ""),
        ReviewChoice("khmer", "", "Khmer"), ReviewChoice("", "", ""),
        ReviewChoice("kinyarwanda", "", "Kinyarwanda"), ReviewChoice("kirghiz", "", "Kirghiz"),
        ReviewChoice("komi", "", "Komi"), ReviewChoice("kongo", "", "Kongo"),
        ReviewChoice("korean", "", "Korean"), ReviewChoice("kuanyama", "", "Kuanyama"),
        ReviewChoice("kurdish", "", "Kurdish"), ReviewChoice("", "", ""),
        ReviewChoice("latvian", "", "Latvian"), ReviewChoice("limburgan", "", "Limburgan"),
        ReviewChoice("lingala", "", "Lingala"), ReviewChoice("lithuanian", "", "Lithuanian"),
        ReviewChoice("luba_katanga", "", "Luba-Katanga"),
        ReviewChoice("luxembourgish", "", "Luxembourgish"),
        ReviewChoice("macedonian", "", "Macedonian"), ReviewChoice("malagasy", "", "Malagasy"),
        ReviewChoice("malay_macrolanguage", "", "Malay (macrolanguage)"),
        ReviewChoice("malayalam", "", "Malayalam"), ReviewChoice("maltese", "", "Maltese"),
        ReviewChoice("manx", "", "Manx"), ReviewChoice("maori", "", "Maori"),
        ReviewChoice("marathi", "", "Marathi"), ReviewChoice("marshallese", "", "Marshallese"),
        ReviewChoice("greek", "", "Modern Greek (1453-)"), ReviewChoice("mongolian", "", "Mongolian"),
        ReviewChoice("nauru", "", "Nauru"), ReviewChoice("navajo", "", "Navajo"),
        ReviewChoice("ndonga", "", "Ndonga"),
        ReviewChoice("nepali_macrolanguage", "", "Nepali (macrolanguage)"),
        ReviewChoice("north_ndebele", "", "North Ndebele"),
        ReviewChoice("northern_sami", "", "Northern Sami"), ReviewChoice("norwegian", "", "Norwegian"),
        ReviewChoice("norwegian_bokmal", "", "Norwegian Bokm\u00e5l"),
        ReviewChoice("norwegian_nynorsk", "nn", "Norwegian Nynorsk"),
        ReviewChoice("occitan_post_1500", "", "Occitan (post 1500)"),
        ReviewChoice("", "", ""),
        ReviewChoice("oriya_macrolanguage", "", "Oriya (macrolanguage)"),
        ReviewChoice("oromo", "", "Oromo"), ReviewChoice("panjabi", "", "Panjabi"),
        ReviewChoice("persian", "", "Persian"), ReviewChoice("polish", "", "Polish"),
        ReviewChoice("portuguese", "", "Portuguese"), ReviewChoice("pushto", "", "Pushto"),
        ReviewChoice("quechua", "", "Quechua"), ReviewChoice("romanian", "", "Romanian"),
        ReviewChoice("romansh", "", "Romansh"), ReviewChoice("rundi", "", "Rundi"),
        ReviewChoice("russian", "", "Russian"), ReviewChoice("samoan", "", "Samoan"),
        ReviewChoice("sango", "", "Sango"), ReviewChoice("sardinian", "", "Sardinian"),
        ReviewChoice("scottish_gaelic", "", "Scottish Gaelic"), ReviewChoice("serbian", "", "Serbian"),
        ReviewChoice("shona", "", "Shona"), ReviewChoice("sichuan_yi", "ii", "Sichuan Yi"),
        ReviewChoice("sindhi", "", "Sindhi"), ReviewChoice("sinhala", "", "Sinhala"),
        ReviewChoice("slovak", "", "Slovak"), ReviewChoice("slovenian", "", "Slovenian"),
        ReviewChoice("somali", "", "Somali"), ReviewChoice("south_ndebele", "", "South Ndebele"),
        ReviewChoice("southern_sotho", "", "Southern Sotho"), ReviewChoice("spanish", "", "Spanish"),
        ReviewChoice("sundanese", "", "Sundanese"),
        ReviewChoice("swahili_macrolanguage", "", "Swahili (macrolanguage)"),
        ReviewChoice("swati", "ss", "Swati"), ReviewChoice("swedish", "", "Swedish"),
        ReviewChoice("tagalog", "", "Tagalog"), ReviewChoice("tahitian", "", "Tahitian"),
        ReviewChoice("", "", ""), ReviewChoice("tamil", "", "Tamil"),
        ReviewChoice("tatar", "tt", "Tatar"), ReviewChoice("telugu", "", "Telugu"),
        ReviewChoice("thai", "", "Thai"), ReviewChoice("tibetan", "", "Tibetan"),
        ReviewChoice("tigrinya", "", "Tigrinya"),
        ReviewChoice("tonga_tonga_islands", "", "Tonga (Tonga Islands)"),
        ReviewChoice("tsonga", "", "Tsonga"), ReviewChoice("tswana", "", "Tswana"),
        ReviewChoice("turkish", "", "Turkish"), ReviewChoice("turkmen", "", "Turkmen"),
        ReviewChoice("", "", ""), ReviewChoice("uighur", "", "Uighur"),
        ReviewChoice("ukrainian", "", "Ukrainian"), ReviewChoice("urdu", "", "Urdu"),
        ReviewChoice("", "", ""), ReviewChoice("venda", "", "Venda"),
        ReviewChoice("vietnamese", "", "Vietnamese"), ReviewChoice("walloon", "", "Walloon"),
        ReviewChoice("welsh", "", "Welsh"), ReviewChoice("western_frisian", "", "Western Frisian"),
        ReviewChoice("wolof", "", "Wolof"), ReviewChoice("", "", ""),
        ReviewChoice("yiddish", "", "Yiddish"), ReviewChoice("yoruba", "", "Yoruba"),
        ReviewChoice("yue_chinese", "", "Yue Chinese"), ReviewChoice("zhuang", "", "Zhuang"),
        ReviewChoice("", "", ""),
    )

    /**
     * Builds the lookup map on every call and returns null when the locale is not one of its keys.
     * spokenSeed treats that null as "no default" and keeps the current list.
     */
    fun spokenCode(locale: String): String? = mapOf("" to "english", "" to "polish", "" to "ukrainian", "" to "belarusian", "" to "russian")[locale]

    /**
     * Seeds only when the choice was not explicit and the current list is either empty or exactly
     * the single previous seed, so a locale change can replace a seed the user never edited.
     * Example: current ["english"], previousSeed "english", explicit false and a locale mapping to
     * "polish" gives ["polish"]. Current ["english","german"] is returned unchanged, and so is any
     * list when explicit is true.
     */
    fun spokenSeed(current: List<String>, previousSeed: String?, locale: String, explicit: Boolean): List<String> {
        return if (!explicit && (current.isEmpty() || (previousSeed != null && current == listOf(previousSeed)))) spokenCode(locale)?.let { listOf(it) } ?: current else current
    }

    /**
     * Keeps at most the first two work codes when any daily activity is one of the working or
     * studying codes. Example: day ["parenting","employed"] with work ["tech","finance","health"]
     * gives ["tech","finance"], while day ["parenting"] gives an empty list. A shorter work list
     * is returned whole.
     */
    fun workAnswers(day: List<String>, work: List<String>): List<String> = if (day.any { it in listOf("student", "employed", "self_employed") }) work.take(2) else emptyList()

    // Storage key prefix derived from a SHA-256 of the normalised backend and subject.
    fun draftPrefix(backend: String, subject: String?): String? {
        // A blank backend yields null, meaning no prefix at all, so callers must handle a missing
        // prefix rather than fall back to a shared one.
        if (backend.isBlank()) return null
        // The subject is trimmed first, so null, "" and "   " all return null.
        val trimmedSubject = subject?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // The backend is trimmed and lowercased before hashing, so two backends that differ only
        // in letter case share one prefix. The subject keeps its case, and the newline sits
        // between the two parts.
        val component = "${backend.trim().trimEnd(*charArrayOf()).lowercase()}\n$trimmedSubject"
        // SHA-256 always returns a 32-byte digest, and the same inputs always give the same
        // digest. The prefix is therefore stable across launches for one backend and subject pair.
        val hash = MessageDigest.getInstance("SHA-256").digest(component.toByteArray(Charsets.UTF_8))
            .joinToString("") { "".format(it) }
        // The prefix ends with an underscore so callers can append their own key names. Changing
        // any literal part of this string leaves drafts stored under earlier prefixes unreachable.
        return "review_onboarding_staging_v2_${hash}_"
    }

    /**
     * Precedence is the explicit Supabase subject (trimmed, non-empty), then the subject read from
     * the Supabase token, then the one from the Google token. The Google token is never read once
     * a Supabase subject is found. The "supabase:" or "google:" tag keeps equal subjects from the
     * two providers apart; for example, " abc " as the explicit subject gives "supabase:abc".
     */
    fun draftIdentity(supabaseSubject: String?, supabaseToken: String?, googleToken: String?): String? {
        val subject = supabaseSubject?.trim()?.takeIf { it.isNotEmpty() } ?: tokenSubject(supabaseToken)
        if (subject != null) return "supabase:$subject"
        return tokenSubject(googleToken)?.let { "google:$it" }
    }

    // Reads the "sub" claim from the token's payload segment; null when missing, blank or unparsable.
    fun tokenSubject(token: String?): String? = runCatching {
        // A null token becomes an empty string. The segment at index 1 is taken, and a token with
        // fewer than two segments throws an index error, which runCatching turns into null.
        val encodedClaims = token.orEmpty().split(*charArrayOf())[1]
        // The URL-safe Base64 decoder does not require "=" padding, so unpadded segments decode.
        // Illegal characters make it throw, and that also ends as null.
        val decodedClaims = String(Base64.getUrlDecoder().decode(encodedClaims), Charsets.UTF_8)
        // A missing "sub" gives null from get. A JSON null payload, a malformed payload, or a
        // "sub" that is an object or array all throw inside runCatching, so each of them also
        // yields null.
        Gson().fromJson(decodedClaims, JsonObject::class.java).get("sub")?.asString
    }.getOrNull()?.takeIf { it.isNotBlank() }

    fun productionDisplayName(first: String, storedNickname: String?, storedFirst: String?): String {
        // The stored nickname is trimmed, and a null nickname becomes empty, which falls through
        // to first.
        val nickname = storedNickname?.trim().orEmpty()
        // The nickname wins only if it is non-blank and differs from the trimmed stored first
        // name; the comparison is case-sensitive. Example: nickname " Sam " with storedFirst "Sam"
        // returns first, "Samuel". Nickname "Sammy" returns "Sammy", and a null storedFirst never
        // blocks a non-blank nickname.
        return if (nickname.isNotBlank() && nickname != storedFirst?.trim()) nickname else first
    }
}
