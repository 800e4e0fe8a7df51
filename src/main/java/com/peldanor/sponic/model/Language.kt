/*
 * Holds fixed language catalogues for the app's pickers. Each list passes once through
 * orderedForRegion when the companion is initialised, so its display order is settled up front.
 * Codes listed in POLAND_REGION_ORDER come first, by their rank there, and every other code
 * follows in its original list order. fromCode looks only in ALL, and flag maps a code to an emoji
 * string, using one shared default for codes it does not list.
 */
package com.peldanor.sponic.model

/**
 * A language option: its code and its name in that language.
 */
data class Language(val code: String, val name: String) {
    companion object {
        /**
         * Poland-region grouping used when displaying language choices. Member order matters:
         * Polish adjacent to English, then nearby Eastern Europe, then everything else in
         * original list order.
         */
        private val POLAND_REGION_ORDER = listOf("pl", "en", "uk", "be", "ru")

        /**
         * Sorts by rank in the given order and keeps the input order for ties, so the result is
         * the same for the same input.
         */
        private fun List<Language>.orderedForRegion(
            order: List<String> = POLAND_REGION_ORDER,
        ): List<Language> {
            // The map goes from code to its position in the order, for example pl→0, en→1 and
            // ru→4. Codes that are not in the map sort with Int.MAX_VALUE.
            val rank = order.withIndex().associate { it.value to it.index }
            // Indexing before the sort keeps each original position as the last tie-breaker. For
            // example, ALL becomes pl, en, ru, es, fr, de, pt, it, hi, ar.
            return withIndex()
                .sortedWith(
                    compareBy<IndexedValue<Language>>(
                        { rank[it.value.code] ?: Int.MAX_VALUE },
                        { if (rank.containsKey(it.value.code)) 0 else 1 },
                        { it.index },
                    ),
                )
                .map { it.value }
        }

        /**
         * Full ten-language catalogue, ordered by [POLAND_REGION_ORDER].
         */
        val ALL: List<Language> = listOf(
            Language(code = "en", name = "English"),
            Language(code = "pl", name = "Polski"),
            Language(code = "es", name = "Espa\u00f1ol"),
            Language(code = "fr", name = "Fran\u00e7ais"),
            Language(code = "de", name = "Deutsch"),
            Language(code = "pt", name = "Portugu\u00eas"),
            Language(code = "it", name = "Italiano"),
            Language(code = "hi", name = "\u0939\u093f\u0928\u094d\u0926\u0940"),
            Language(code = "ar", name = "\u0627\u0644\u0639\u0631\u0628\u064a\u0629"),
            Language(code = "ru", name = "\u0420\u0443\u0441\u0441\u043a\u0438\u0439"),
        ).orderedForRegion()

        /**
         * Fixed **interface language** options, ordered by [POLAND_REGION_ORDER].
         */
        val UI_LOCALES: List<Language> =
            listOf(
                Language(code = "en", name = "English"),
                Language(code = "pl", name = "Polski"),
                Language(code = "uk", name = "\u0423\u043A\u0440\u0430\u0457\u043D\u0441\u044C\u043A\u0430"),
                Language(code = "be", name = "\u0411\u0435\u043B\u0430\u0440\u0443\u0441\u043A\u0430\u044F"),
                Language(code = "ru", name = "\u0420\u0443\u0441\u0441\u043A\u0438\u0439"),
            ).orderedForRegion()

        /**
         * Fixed **language interview** questionnaire options — independent of
         * interface locale.
         */
        val INTERVIEW_LOCALES: List<Language> =
            listOf(
                Language(code = "en", name = "English"),
                Language(code = "pl", name = "Polski"),
                Language(code = "uk", name = "\u0423\u043A\u0440\u0430\u0457\u043D\u0441\u044C\u043A\u0430"),
                Language(code = "be", name = "\u0411\u0435\u043B\u0430\u0440\u0443\u0441\u043A\u0430\u044F"),
                Language(code = "ru", name = "\u0420\u0443\u0441\u0441\u043A\u0438\u0439"),
            ).orderedForRegion()

        /**
         * first throws NoSuchElementException when no entry has the code. For example, "uk"
         * appears in UI_LOCALES but not in ALL.
         */
        fun fromCode(code: String): Language = ALL.first { it.code == code }

        /** Regional indicator emoji for the language code. */
        fun flag(code: String): String = when (code) {
            "pl" -> "\uD83C\uDDF5\uD83C\uDDF1"
            "uk" -> "\uD83C\uDDFA\uD83C\uDDE6"
            "be" -> "\uD83C\uDDE7\uD83C\uDDFE"
            "ru" -> "\uD83C\uDDF7\uD83C\uDDFA"
            else -> "\uD83C\uDDEC\uD83C\uDDE7"
        }
    }
}
