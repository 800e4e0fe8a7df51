/*
 * Holds the fixed text for the optional onboarding bio page: a title, a prompt, an accessibility
 * label, a placeholder, the example toggle labels, a hint and three example bios. Two instances
 * exist, one English and one Polish. copy picks between them by exact string match: only the
 * literal "pl" returns Polish. Any other value returns English, including "PL", "pl-PL", "ru",
 * "uk" or an empty string, because copy does not call LiveLanguageSwitch.normalize. MAX_LENGTH is
 * only exposed as a constant here. None of the example bios comes close to 500 characters.
 */
package com.peldanor.sponic.model

/**
 * Onboarding "about you" step — the OPTIONAL bio typed during onboarding. This
 * object only carries the copy (strings, a11y labels, example prompts) in
 * English and Polish; any other language falls back to English.
 */
object OnboardingAbout {

    /** Maximum length of the bio. */
    const val MAX_LENGTH = 500

    /** One locale's copy for the about-you page. */
    data class Copy(
        /** Page title. */
        val title: String,
        /** The optional-step prompt. */
        val optional: String,
        /** The text area's accessibility label, so a screen reader names the field. */
        val label: String,
        /** The placeholder shown until the user types. */
        val placeholder: String,
        /** Affordance opening the example prompts. */
        val examples: String,
        /** The expanded examples panel's own toggle label — states the OPPOSITE
         *  action ("Hide examples") so a screen reader user hears what tapping
         *  will do. */
        val examplesHide: String,
        /** Hint shown above the example prompts. */
        val examplesHint: String,
        /** Three first-person example prompts the user can tap to reuse as-is or
         *  edit. */
        val examplesList: List<String>,
    )

    /**
     * The English copy is the default for every locale except "pl". Its examplesHide states the
     * action that collapses the expanded examples panel.
     */
    private val EN = Copy(
        title = "A little about you",
        optional = "Optional. Give people a few ways to start a conversation.",
        label = "About you",
        placeholder = "Enter a few things other people should know about you.",
        examples = "Need an idea? See examples",
        examplesHide = "Hide examples",
        examplesHint = "Tap one to put it in the box, then make it yours.",
        examplesList = listOf(
            "New to Warsaw and happiest over coffee, a long walk, or a film that gives us something to talk about.",
            "I work in tech, cook for friends, and keep promising myself I’ll try bouldering. Looking for people to make everyday plans with.",
            "Live music, small galleries, and spontaneous weekend plans. I’m here for good company and a few new favourite places.",
        ),
    )

    /**
     * The Polish copy mirrors every English field one for one. It also keeps three example
     * prompts, so views that index examplesList behave the same in both languages.
     */
    private val PL = Copy(
        title = "Kilka słów o Tobie",
        optional = "Opcjonalnie. Daj innym kilka pomysłów na rozpoczęcie rozmowy.",
        label = "O Tobie",
        placeholder = "Napisz kilka rzeczy, które inni powinni o Tobie wiedzieć.",
        examples = "Potrzebujesz pomysłu? Zobacz przykłady",
        examplesHide = "Ukryj przykłady",
        examplesHint = "Dotknij przykładu, żeby wstawić go do pola, i dopasuj do siebie.",
        examplesList = listOf(
            "Dopiero poznaję Warszawę. Najchętniej przy kawie, na długim spacerze albo po filmie, o którym można pogadać.",
            "Pracuję w branży technologicznej, gotuję dla znajomych i ciągle obiecuję sobie spróbować boulderingu. Szukam towarzystwa do codziennych planów.",
            "Muzyka na żywo, małe galerie i spontaniczne plany na weekend. Chętnie poznam nowych ludzi i odkryję ulubione miejsca.",
        ),
    )

    /** Copy for [locale] (`"en"` / `"pl"`); any other locale, including
     *  `"ru"` / `"uk"`, resolves to English. */
    fun copy(locale: String): Copy = if (locale == "pl") PL else EN
}
