/*
 * Holds reviewed interface text in English and Polish, plus a function that rewrites English text.
 * budgetQuestion and budgetOptions give a fixed budget question and its ordered answer choices. EN
 * and PL are parallel key-to-text tables. template takes a key, a source text and a language code.
 * Two keys get fixed text for each language, non-English input passes through unchanged, and
 * English text goes through an ordered chain of regex replacements that turns event wording into
 * invite wording. Nothing here is mutable after initialization, so the members can be read in any
 * order.
 */
package com.peldanor.sponic.model

object ReviewedCopy {
    /**
     * template compares the whole input against this exact string and returns it unchanged, so
     * this question keeps the word "events". Without that check, the rule at the end of template
     * would turn it into "invites". Any edit to this text therefore also changes which input is
     * exempt.
     */
    const val budgetQuestion = "What is your preferred budget for events?"
    /**
     * Each pair is a stable id followed by an English label, listed from cheapest to unlimited.
     * The amounts are in złoty. There is no Polish counterpart in this object, so the labels stay
     * in English whatever the language.
     */
    val budgetOptions = listOf(
        "free" to "Free invites",
        "under_50" to "Up to 50 zł",
        "under_100" to "Up to 100 zł",
        "under_200" to "Up to 200 zł",
        "any" to "Any price",
    )

    /**
     * mapOf keeps insertion order, and a key with no entry gives null from get. Several keys share
     * identical text, so a wording change usually has to be made under each of them. For example,
     * interests.choose and interests.feature share text, as do interests.hint and
     * interests.feature_hint, field_title and work_area_title, and districts_title and
     * event_districts_title. The age-band labels are four-year spans from 18–21 to 58–61, then
     * 62+, and each label mirrors its key suffix. The {price} and {n} tokens are kept literally
     * and must survive edits.
     */
    val EN = mapOf(
        "mobile.acquire.dgx_age_band.18_21" to "18–21",
        "mobile.acquire.dgx_age_band.22_25" to "22–25",
        "mobile.acquire.dgx_age_band.26_29" to "26–29",
        "mobile.acquire.dgx_age_band.30_33" to "30–33",
        "mobile.acquire.dgx_age_band.34_37" to "34–37",
        "mobile.acquire.dgx_age_band.38_41" to "38–41",
        "mobile.acquire.dgx_age_band.42_45" to "42–45",
        "mobile.acquire.dgx_age_band.46_49" to "46–49",
        "mobile.acquire.dgx_age_band.50_53" to "50–53",
        "mobile.acquire.dgx_age_band.54_57" to "54–57",
        "mobile.acquire.dgx_age_band.58_61" to "58–61",
        "mobile.acquire.dgx_age_band.62_plus" to "62+",
        "mobile.home.events.title_v3" to "Events by others",
        "mobile.host_profile.interests.choose" to "Choose featured interests",
        "mobile.host_profile.interests.hint" to "Choose exactly 3 to show first.",
        "mobile.host_profile.interests.limit" to "Keep no more than 40 interests before saving.",
        "mobile.host_profile.interests.save" to "Save featured interests",
        "mobile.host_profile.more_about" to "More about",
        "mobile.payoff.public_preview" to "This is how others see you",
        "mobile.payoff.welcome" to "Welcome to Spotka",
        "mobile.pre_interview.age_title" to "Which age range are you in?",
        "mobile.pre_interview.all_of_above" to "All of the above",
        "mobile.pre_interview.anywhere" to "Anywhere in Warsaw",
        "mobile.pre_interview.availability_varies" to "It varies",
        "mobile.pre_interview.chat_with_fern_host" to "Or chat with Fern, Spotka’s AI host",
        "mobile.pre_interview.day_multi_title" to "What best describes you right now?",
        "mobile.pre_interview.event_districts_title" to "Which Warsaw districts would you like to attend events in?",
        "mobile.pre_interview.field_events" to "Show me events around this",
        "mobile.pre_interview.field_title" to "What field do you work or study in?",
        "mobile.pre_interview.gender_female" to "Woman",
        "mobile.pre_interview.gender_male" to "Man",
        "mobile.pre_interview.gender_non_binary" to "Non-binary",
        "mobile.pre_interview.gender_prefer_not" to "Prefer not to say",
        "mobile.pre_interview.location_error" to "Couldn't find your district. Choose it below.",
        "mobile.pre_interview.more_languages" to "More languages",
        "mobile.pre_interview.not_warsaw" to "I'm not in Warsaw",
        "mobile.pre_interview.plans_hint" to "Tell us what you like and who you want to meet so we can find better matches. Then pick screens or chat with Fern.",
        "mobile.pre_interview.plans_title" to "Let’s find your plans and people",
        "mobile.pre_interview.spoken_title" to "Do you speak any other languages?",
        "mobile.pre_interview.use_gps" to "Use my location",
        "mobile.pre_interview.where_title" to "Where in Warsaw are you?",
        "mobile.pre_interview.who_meet_title" to "Who would you like to meet up with?",
        "mobile.pre_interview.who_my_friends_family" to "My own friends & family",
        "mobile.profile.improve" to "Improve your profile",
        "mobile.profile.improve.done" to "You're up to date",
        "mobile.wizard.time.tab" to "When",
        "mobile.pre_interview.districts_title" to "Which Warsaw districts would you like to attend events in?",
        "mobile.profile.interests.visible" to "Show my interests to other members",
        "mobile.pre_interview.field_events_work" to "Show me events around my field",
        "mobile.home.events.price_free" to "Free",
        "mobile.home.events.price_zl" to "{price} zł",
        "mobile.home.events.see_all_others" to "See all events by others",
        "mobile.common.previous" to "Previous",
        "mobile.pre_interview.review.language" to "Choose your language",
        "mobile.pre_interview.review.spoken" to "Do you speak any other languages?",
        "mobile.pre_interview.review.name" to "What do you want to be called?",
        "mobile.pre_interview.review.age" to "Which age range are you in?",
        "mobile.pre_interview.review.gender" to "How do you identify?",
        "mobile.pre_interview.review.day" to "What best describes you right now?",
        "mobile.pre_interview.review.plans" to "Let’s find your plans and people",
        "mobile.pre_interview.review.want" to "What do you want to try or do more of?",
        "mobile.pre_interview.review.who" to "Who would you like to meet up with?",
        "mobile.pre_interview.review.location" to "Where in Warsaw are you?",
        "mobile.pre_interview.review.districts" to "Where would you like to go?",
        "mobile.pre_interview.review.availability" to "When are you usually free?",
        "mobile.pre_interview.review.ready" to "Your profile is ready to review",
        "mobile.pre_interview.city_hint" to "Your city or area",
        "mobile.pre_interview.spoken_more" to "More languages",
        "mobile.pre_interview.day_other_label" to "Describe what you do",
        "mobile.pre_interview.work_area_title" to "What field do you work or study in?",
        "mobile.pre_interview.parenting_little" to "Little ones",
        "mobile.pre_interview.parenting_medium" to "Medium ones",
        "mobile.pre_interview.parenting_bigger" to "Bigger ones",
        "mobile.pre_interview.ready" to "Ready",
        "mobile.profile.title.optional" to "Title (optional)",
        "mobile.profile.improve.title" to "Improve your profile",
        "mobile.profile.answer" to "Your answer",
        "mobile.profile.only_you" to "Only you",
        "mobile.host_profile.in_common" to "In common with you",
        "mobile.host_profile.in_common.area" to "Same district",
        "mobile.host_profile.interests.all" to "See all {n} interests",
        "mobile.host_profile.interests.fewer" to "Show fewer interests",
        "mobile.host_profile.interests.feature" to "Choose featured interests",
        "mobile.host_profile.interests.feature_hint" to "Choose exactly 3 to show first.",
        "mobile.host_profile.interests.feature_save" to "Save featured interests",
        "mobile.acquire.dgx_work_area.review_tech" to "Tech & engineering",
        "mobile.acquire.dgx_work_area.review_business" to "Business & operations",
        "mobile.acquire.dgx_work_area.review_finance" to "Finance & accounting",
        "mobile.acquire.dgx_work_area.review_marketing" to "Marketing & comms",
        "mobile.acquire.dgx_work_area.review_creative" to "Design, arts & media",
        "mobile.acquire.dgx_work_area.review_people_hr" to "People & HR",
        "mobile.acquire.dgx_work_area.review_law_admin" to "Law & admin",
        "mobile.acquire.dgx_work_area.review_health" to "Health & wellbeing",
        "mobile.acquire.dgx_work_area.review_education" to "Education & research",
        "mobile.acquire.dgx_work_area.review_hospitality" to "Hospitality, retail & services",
        "mobile.acquire.dgx_work_area.review_trades" to "Construction & skilled trades",
        "mobile.acquire.dgx_work_area.review_other" to "Something else",
        "mobile.acquire.dgx_daily_activity.studying" to "Studying",
        "mobile.acquire.dgx_daily_activity.organisation" to "Working for an organisation",
        "mobile.acquire.dgx_daily_activity.self_employed" to "Working for myself",
        "mobile.acquire.dgx_daily_activity.parenting" to "Parenting",
        "mobile.acquire.dgx_daily_activity.something_else" to "Something else",
        "mobile.acquire.act_availability.varies" to "It varies",
    )

    /**
     * Uses the same key set as EN, so a key found in one table is found in the other, and both
     * must be kept in step. Some key pairs with identical English text differ slightly in Polish,
     * for example profile.improve and profile.improve.title, so the two tables are not copies of
     * one another. In interests.all the {n} token sits in a different position than in English, so
     * nothing may assume where a placeholder falls in the sentence.
     */
    val PL = mapOf(
        "mobile.acquire.dgx_age_band.18_21" to "18–21",
        "mobile.acquire.dgx_age_band.22_25" to "22–25",
        "mobile.acquire.dgx_age_band.26_29" to "26–29",
        "mobile.acquire.dgx_age_band.30_33" to "30–33",
        "mobile.acquire.dgx_age_band.34_37" to "34–37",
        "mobile.acquire.dgx_age_band.38_41" to "38–41",
        "mobile.acquire.dgx_age_band.42_45" to "42–45",
        "mobile.acquire.dgx_age_band.46_49" to "46–49",
        "mobile.acquire.dgx_age_band.50_53" to "50–53",
        "mobile.acquire.dgx_age_band.54_57" to "54–57",
        "mobile.acquire.dgx_age_band.58_61" to "58–61",
        "mobile.acquire.dgx_age_band.62_plus" to "62+",
        "mobile.home.events.title_v3" to "Wydarzenia od innych",
        "mobile.host_profile.interests.choose" to "Wybierz wyróżnione zainteresowania",
        "mobile.host_profile.interests.hint" to "Wybierz dokładnie 3 zainteresowania, które pokażemy jako pierwsze.",
        "mobile.host_profile.interests.limit" to "Przed zapisem zostaw nie więcej niż 40 zainteresowań.",
        "mobile.host_profile.interests.save" to "Zapisz wyróżnione zainteresowania",
        "mobile.host_profile.more_about" to "Więcej informacji",
        "mobile.payoff.public_preview" to "Tak widzą Cię inni",
        "mobile.payoff.welcome" to "Witaj w Spotce",
        "mobile.pre_interview.age_title" to "W jakim jesteś przedziale wieku?",
        "mobile.pre_interview.all_of_above" to "Wszystkie powyższe",
        "mobile.pre_interview.anywhere" to "W całej Warszawie",
        "mobile.pre_interview.availability_varies" to "Różnie",
        "mobile.pre_interview.chat_with_fern_host" to "Albo porozmawiaj z Fern, gospodynią AI Spotki",
        "mobile.pre_interview.day_multi_title" to "Co najlepiej Cię teraz opisuje?",
        "mobile.pre_interview.event_districts_title" to "W których dzielnicach Warszawy chcesz chodzić na wydarzenia?",
        "mobile.pre_interview.field_events" to "Pokazuj mi wydarzenia z tej dziedziny",
        "mobile.pre_interview.field_title" to "W jakiej dziedzinie pracujesz lub studiujesz?",
        "mobile.pre_interview.gender_female" to "Kobieta",
        "mobile.pre_interview.gender_male" to "Mężczyzna",
        "mobile.pre_interview.gender_non_binary" to "Osoba niebinarna",
        "mobile.pre_interview.gender_prefer_not" to "Wolę nie podawać",
        "mobile.pre_interview.location_error" to "Nie udało się ustalić dzielnicy. Wybierz ją poniżej.",
        "mobile.pre_interview.more_languages" to "Więcej języków",
        "mobile.pre_interview.not_warsaw" to "Nie jestem w Warszawie",
        "mobile.pre_interview.plans_hint" to "Powiedz, co lubisz i z kim chcesz się spotkać — tak znajdziemy lepsze dopasowania. Potem wybierz ekrany albo czat z Fern.",
        "mobile.pre_interview.plans_title" to "Znajdźmy Twoje plany i ludzi",
        "mobile.pre_interview.spoken_title" to "Czy mówisz w innych językach?",
        "mobile.pre_interview.use_gps" to "Użyj mojej lokalizacji",
        "mobile.pre_interview.where_title" to "W której części Warszawy jesteś?",
        "mobile.pre_interview.who_meet_title" to "Z kim chcesz się spotykać?",
        "mobile.pre_interview.who_my_friends_family" to "Moi znajomi i rodzina",
        "mobile.profile.improve" to "Uzupełnij profil",
        "mobile.profile.improve.done" to "Wszystko aktualne",
        "mobile.wizard.time.tab" to "Kiedy",
        "mobile.pre_interview.districts_title" to "W których dzielnicach Warszawy chcesz chodzić na wydarzenia?",
        "mobile.profile.interests.visible" to "Pokazuj moje zainteresowania innym osobom",
        "mobile.pre_interview.field_events_work" to "Pokaż mi wydarzenia z mojej branży",
        "mobile.home.events.price_free" to "Za darmo",
        "mobile.home.events.price_zl" to "{price} zł",
        "mobile.home.events.see_all_others" to "Zobacz wszystkie wydarzenia od innych",
        "mobile.common.previous" to "Poprzednie",
        "mobile.pre_interview.review.language" to "Wybierz język",
        "mobile.pre_interview.review.spoken" to "Znasz jeszcze inne języki?",
        "mobile.pre_interview.review.name" to "Jak chcesz, żebyśmy się do Ciebie zwracali?",
        "mobile.pre_interview.review.age" to "W jakim jesteś przedziale wiekowym?",
        "mobile.pre_interview.review.gender" to "Jak się identyfikujesz?",
        "mobile.pre_interview.review.day" to "Co najlepiej Cię teraz opisuje?",
        "mobile.pre_interview.review.plans" to "Znajdźmy plany i ludzi dla Ciebie",
        "mobile.pre_interview.review.want" to "Czego chcesz spróbować albo robić więcej?",
        "mobile.pre_interview.review.who" to "Z kim chcesz się spotykać?",
        "mobile.pre_interview.review.location" to "W której części Warszawy jesteś?",
        "mobile.pre_interview.review.districts" to "Gdzie chcesz chodzić na wydarzenia?",
        "mobile.pre_interview.review.availability" to "Kiedy zwykle masz wolny czas?",
        "mobile.pre_interview.review.ready" to "Twój profil jest gotowy do sprawdzenia",
        "mobile.pre_interview.city_hint" to "Twoje miasto lub okolica",
        "mobile.pre_interview.spoken_more" to "Więcej języków",
        "mobile.pre_interview.day_other_label" to "Opisz, czym się zajmujesz",
        "mobile.pre_interview.work_area_title" to "W jakiej dziedzinie pracujesz lub studiujesz?",
        "mobile.pre_interview.parenting_little" to "Maluchy",
        "mobile.pre_interview.parenting_medium" to "Dzieci w wieku szkolnym",
        "mobile.pre_interview.parenting_bigger" to "Starsze dzieci",
        "mobile.pre_interview.ready" to "Gotowe",
        "mobile.profile.title.optional" to "Tytuł (opcjonalnie)",
        "mobile.profile.improve.title" to "Uzupełnij swój profil",
        "mobile.profile.answer" to "Twoja odpowiedź",
        "mobile.profile.only_you" to "Tylko Ty",
        "mobile.host_profile.in_common" to "Co macie wspólnego",
        "mobile.host_profile.in_common.area" to "Ta sama dzielnica",
        "mobile.host_profile.interests.all" to "Zobacz wszystkie zainteresowania ({n})",
        "mobile.host_profile.interests.fewer" to "Pokaż mniej zainteresowań",
        "mobile.host_profile.interests.feature" to "Wybierz wyróżnione zainteresowania",
        "mobile.host_profile.interests.feature_hint" to "Wybierz dokładnie 3, które pojawią się jako pierwsze.",
        "mobile.host_profile.interests.feature_save" to "Zapisz wyróżnione zainteresowania",
        "mobile.acquire.dgx_work_area.review_tech" to "Technologia i inżynieria",
        "mobile.acquire.dgx_work_area.review_business" to "Biznes i operacje",
        "mobile.acquire.dgx_work_area.review_finance" to "Finanse i księgowość",
        "mobile.acquire.dgx_work_area.review_marketing" to "Marketing i komunikacja",
        "mobile.acquire.dgx_work_area.review_creative" to "Projektowanie, sztuka i media",
        "mobile.acquire.dgx_work_area.review_people_hr" to "Ludzie i HR",
        "mobile.acquire.dgx_work_area.review_law_admin" to "Prawo i administracja",
        "mobile.acquire.dgx_work_area.review_health" to "Zdrowie i dobrostan",
        "mobile.acquire.dgx_work_area.review_education" to "Edukacja i badania",
        "mobile.acquire.dgx_work_area.review_hospitality" to "Gastronomia, handel i usługi",
        "mobile.acquire.dgx_work_area.review_trades" to "Budownictwo i fachowe usługi",
        "mobile.acquire.dgx_work_area.review_other" to "Coś innego",
        "mobile.acquire.dgx_daily_activity.studying" to "Studiuję",
        "mobile.acquire.dgx_daily_activity.organisation" to "Pracuję w organizacji",
        "mobile.acquire.dgx_daily_activity.self_employed" to "Pracuję na własny rachunek",
        "mobile.acquire.dgx_daily_activity.parenting" to "Opiekuję się dziećmi",
        "mobile.acquire.dgx_daily_activity.something_else" to "Coś innego",
        "mobile.acquire.act_availability.varies" to "To się zmienia",
    )

    /**
     * Returns the text to show for key in language. key only matters for the two special keys and
     * the "picked" prefix check. input is the text that gets returned or rewritten. language is
     * compared case-sensitively against "en" and "pl". The rewrites run in a fixed order, and
     * later patterns depend on what earlier ones produced, so moving a step changes the results.
     */
    fun template(key: String, input: String, language: String): String {
        // These two keys are answered before any other check, and input is ignored for them. With
        // any other language, for example "de", the key falls through and the input comes back
        // unchanged at the language check.
        if (key == "mobile.pre_interview.identify_title" && language == "en") return "Select your gender"
        if (key == "mobile.pre_interview.identify_title" && language == "pl") return "Wybierz płeć"
        if (key == "mobile.invitations.hide_why.open" && language == "en") return "Tell us more…"
        if (key == "mobile.invitations.hide_why.open" && language == "pl") return "Powiedz nam więcej…"
        // Only the exact code "en" is rewritten. "pl", "EN" and any other value return input as
        // given.
        if (language != "en") return input
        // Both exemptions compare the whole string, so a longer text that contains the same words
        // is still rewritten.
        if (input == "invitations events meet") return input
        if (input == budgetQuestion) return input
        var output = input
        // The $ anchor means only a trailing " picked for you" is shortened. For example, "Hosts
        // picked for you" becomes "Hosts picked", while "Ideas picked for you today" is left as it
        // is. The match is case-sensitive.
        if (key.startsWith("mobile.home.host.picked")) {
            output = output.replace(Regex(" picked for you$"), " picked")
        }
        // This must run before the final "events" rule, because that rule deliberately keeps
        // "ideas for events" unchanged. The rewrite of the browse phrase therefore has to happen
        // here. Both source phrases end up as the same text.
        output = output.replace(Regex("\\b(?:Bring people together|Browse ideas for events)\\b"), "Browse ideas for invites")
        // The trailing \b stops a match before a plural. "Create events" falls through to the
        // final rule and becomes "Create invites", while "Create invitations" stays as it is. This
        // pattern is case-sensitive.
        output = output.replace(Regex("\\bCreate (?:event|invitation)\\b"), "Create invite")
        // Both wordings collapse into one line, and the colon must be present for a match. The
        // pattern is case-sensitive.
        output = output.replace(Regex("Based on your (?:interview|profile), Fern recommends:"), "Based on your profile, we recommend:")
        // Matching ignores case, but the replacement has fixed casing, so "VIEW OPEN INVITES"
        // becomes "View invites by others" at the next step. These two "View" rules must run
        // before the general "by others" rule. Otherwise "View Open Invites" would first become
        // "View Invites by others" and keep the capital I.
        output = output.replace(Regex("\\bView Popular (?:Invites by Others|Open Invites)\\b", RegexOption.IGNORE_CASE), "View popular invites by others")
        output = output.replace(Regex("\\bView (?:Invites by Others|Open Invites)\\b", RegexOption.IGNORE_CASE), "View invites by others")
        // The case of the replacement follows only the first character of the match. "Events by
        // others" and "EVENTS BY OTHERS" both become "Invites by others", and "open invites"
        // becomes "invites by others". The longer alternatives are tried before the bare "by
        // others". The text produced by the previous two rules matches again here, but lowercase
        // in gives the same words back, so the result is stable.
        output = output.replace(Regex("\\b(?:open invites|(?:events|invites) by others|by others)\\b", RegexOption.IGNORE_CASE)) {
            if (it.value.first().isUpperCase()) "Invites by others" else "invites by others"
        }
        // As above, only the first character decides the case. "By me" becomes "My invites", and
        // "made by me" becomes "made my invites".
        output = output.replace(Regex("\\bby me\\b", RegexOption.IGNORE_CASE)) {
            if (it.value.first().isUpperCase()) "My invites" else "my invites"
        }
        // "ideas for events" is kept as is; other "events" become "invites" with matching case.
        return output.replace(Regex("(\\bideas for )?\\bevents\\b", RegexOption.IGNORE_CASE)) {
            // Group 1 is set only when the match began with "ideas for ", and matching ignores
            // case, so "Ideas For Events" is also returned unchanged.
            if (it.groups[1] != null) it.value else {
                // Only the exact forms "EVENTS" and "Events" keep their casing. Any other mix,
                // such as "eVents", becomes lowercase "invites". For example, "Upcoming Events"
                // becomes "Upcoming Invites".
                if (it.value == "EVENTS") "INVITES" else if (it.value == "Events") "Invites" else "invites"
            }
        }
    }
}
