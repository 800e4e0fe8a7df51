package com.peldanor.sponic.model

import java.net.URI

// The rules behind the onboarding links step: the copy, which links may be
// read, and how what was read prefills the later questions. Nothing here
// touches Android or the network.
object OnboardingLinks {

    const val MAX_LINKS = 6

    // Every piece of on-screen text, one set per language.
    data class Copy(
        val title: String,
        val hint: String,
        val placeholder: String,
        val add: String,
        val remove: String,
        val privacy: String,
        val invalid: String,
        val suggested: String,
        val reading: String,
        val fromLinks: String,
        val failed: String,
        val empty: String,
        // {services} is replaced with the names of the services being read.
        val readingFrom: String,
        val webpage: String
    )

    private val EN = Copy(
        title = "Or start from your profiles",
        hint = "Tap a logo and add your username, or paste any link. We’ll draft your About and suggest answers for the next questions.",
        placeholder = "Paste a profile link",
        add = "Add another link",
        remove = "Remove link",
        privacy = "Your links stay private. They won’t appear on your profile.",
        invalid = "Check this link. It needs to start with https://",
        suggested = "Suggested from your links. Change anything you like.",
        reading = "Still reading your links…",
        fromLinks = "We drafted this from your links. Change anything you like.",
        failed = "We couldn’t read your links just now. Write your own, or try again in a moment.",
        empty = "We couldn’t find enough about you on those links. Check they’re public and yours, or write your own.",
        readingFrom = "Reading {services}",
        webpage = "Webpage"
    )

    private val PL = Copy(
        title = "Albo zacznij od swoich profili",
        hint = "Dotknij logo i dopisz swoją nazwę użytkownika albo wklej dowolny link. Przygotujemy opis i podpowiemy odpowiedzi na kolejne pytania.",
        placeholder = "Wklej link do profilu",
        add = "",
        remove = "Usuń link",
        privacy = "Twoje linki pozostaną prywatne. Nie pojawią się na Twoim profilu.",
        invalid = "",
        suggested = "Podpowiedź na podstawie Twoich linków. Zmień, co chcesz.",
        reading = "",
        fromLinks = "Przygotowaliśmy to na podstawie Twoich linków. Zmień, co chcesz.",
        failed = "",
        empty = "Nie znaleźliśmy w tych linkach wystarczająco dużo o Tobie. Sprawdź, czy są publiczne i Twoje, albo napisz coś od siebie.",
        readingFrom = "",
        webpage = "Strona internetowa"
    )

    fun copy(locale: String): Copy = if (locale == "") PL else EN

    // One logo button: the service id, the profile address it pre-fills
    // and its label.
    data class Service(val id: String, val prefix: String, val label: String)

    // Service id to the profile address its logo button pre-fills.
    private val SERVICES = listOf(
        "instagram" to "instagram.com/",
        "linkedin" to "linkedin.com/in/",
        "facebook" to "facebook.com/",
        "tiktok" to "tiktok.com/@",
        "" to "",
        "telegram" to "",
        "webpage" to "https://"
    )

    // Brand names stay as they are in both languages.
    private val BRAND = mapOf(
        "instagram" to "Instagram",
        "linkedin" to "LinkedIn",
        "facebook" to "Facebook",
        "tiktok" to "",
        "" to "",
        "telegram" to "Telegram"
    )

    // The logo's own profile address, exactly as the button inserts it,
    // plus its bare host. Derived from SERVICES so the two cannot drift.
    private val BARE: Set<String> = SERVICES.flatMap { (_, prefix) ->
        val bare = prefix.removePrefix("https://")
            .trimEnd(*charArrayOf())
        if (bare.isEmpty()) emptyList() else listOf(bare, bare.substringBefore('/'))
    }.toSet()

    // The profile prefix the logo buttons pre-fill: one per social
    // service, plus the generic one for anything else.
    fun services(locale: String) = SERVICES.map { (id, prefix) ->
        Service(id, prefix, BRAND[id] ?: copy(locale).webpage)
    }

    // Whether the field holds nothing, or nothing but a profile address a
    // logo button inserts, so it still counts as untouched.
    fun isBarePrefix(raw: String): Boolean {
        val lower = raw.trim().lowercase()
        val bare = (if (lower.startsWith("https://")) lower.removePrefix("https://") else lower.removePrefix("http://"))
            .removePrefix("")
            .trimEnd(*charArrayOf())
        return bare.isEmpty() || bare in BARE
    }

    // Which field a logo tap fills. The focused field wins while it is
    // open; failing that, the first open field; failing that, a new row
    // (index == links.size) while under the cap. Null means nothing is
    // touched.
    fun targetIndex(links: List<String>, focused: Int?): Int? {
        if (focused != null && focused in links.indices && isOpen(links[focused])) return focused
        val open = links.indexOfFirst(::isOpen)
        if (open >= 0) return open
        return if (links.size < MAX_LINKS) links.size else null
    }

    // The whole tap: the links with the prefix in place, and the index of
    // the field it landed in. Null = nothing will be touched.
    fun withPrefix(links: List<String>, focused: Int?, prefix: String): Pair<List<String>, Int>? {
        val focus = targetIndex(links, focused) ?: return null
        val next = links.toMutableList()
        if (focus == next.size) next.add(prefix) else next[focus] = prefix
        return next to focus
    }

    private val SOCIAL_HOSTS = listOf(
        "instagram.com", "linkedin.com", "facebook.com", "",
        "tiktok.com", "", "twitter.com", "", "threads.net"
    )

    // Whether the link's host is one of the known social networks or a
    // subdomain of one.
    fun isSocial(url: String): Boolean {
        val host = runCatching { URI(url).host }.getOrNull() ?: return false
        val h = host.lowercase()
        return SOCIAL_HOSTS.any { h == it || h.endsWith(".$it") }
    }

    // Hosts that must never be read: local, internal and reserved names.
    private val RESERVED_HOST = Regex(
        "(?:^|\\.)(?:localhost|local|internal|test|invalid|example)$"
    )
    private val SCHEME = Regex("", RegexOption.IGNORE_CASE)

    // Returns the URL unchanged when it may be read: https, no user info,
    // no explicit port, a dotted host that is neither reserved nor an IP
    // literal. Anything else gives "".
    fun publicSource(raw: String): String {
        val value = raw.trim()
        val uri = runCatching { URI(value) }.getOrNull() ?: return ""
        val host = uri.host?.lowercase() ?: return ""
        if (!uri.scheme.equals("https", ignoreCase = true) ||
            uri.rawUserInfo != null ||
            uri.port != -1 ||
            !host.contains('.') ||
            RESERVED_HOST.containsMatchIn(host) ||
            host.all { it.isDigit() || it == '.' } ||
            host.contains(':') ||
            host.startsWith("[")
        ) return ""
        return value
    }

    // Maps a user-entered link to the service it belongs to.
    fun serviceId(url: String): String {
        val host = runCatching { URI(url).host?.lowercase() }.getOrNull()?.removePrefix("")
            ?: return "webpage"
        return SERVICE_DOMAINS.firstOrNull { (_, domains) ->
            domains.any { host == it || host.endsWith(".$it") }
        }?.first ?: "webpage"
    }

    // Whether a user-entered link is plausibly complete enough to read:
    // a webpage is judged by its host, a social link by what is left of
    // its path.
    fun looksComplete(raw: String): Boolean {
        val url = linkUrl(raw).ifEmpty { return false }
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        if (serviceId(url) == "webpage") {
            return Regex("", RegexOption.IGNORE_CASE).containsMatchIn(uri.host.orEmpty())
        }
        return uri.path.orEmpty().replace(Regex(""), "").trimEnd(*charArrayOf()).length >= 2
    }

    // The domains each service is recognised by.
    private val SERVICE_DOMAINS = listOf(
        "instagram" to listOf("instagram.com"),
        "linkedin" to listOf("linkedin.com"),
        "facebook" to listOf("facebook.com", ""),
        "tiktok" to listOf("tiktok.com"),
        "" to listOf("", "twitter.com"),
        "telegram" to listOf("")
    )

    private val SERVICE_NAMES = mapOf(
        "instagram" to "Instagram",
        "linkedin" to "LinkedIn",
        "facebook" to "Facebook",
        "tiktok" to "",
        "" to "",
        "telegram" to "Telegram"
    )

    // The services the given links belong to, each once, in link order.
    fun readingServices(urls: List<String>): List<String> = urls.map(::serviceId).distinct()

    fun readingLabel(locale: String, services: List<String>): String {
        val copy = copy(locale)
        val names = services.joinToString(", ") { SERVICE_NAMES[it] ?: copy.webpage }
        return copy.readingFrom.replace("{services}", names)
    }

    // "open" = never started. A field holding a bare prefix counts too:
    // leaving one behind started nothing.
    private fun isOpen(raw: String) = raw.isBlank() || isBarePrefix(raw)

    // The readable URL a field holds, with https:// added when no scheme
    // was typed; "" when there is none.
    fun linkUrl(raw: String): String {
        val value = raw.trim()
        if (value.isEmpty() || isBarePrefix(value)) return ""
        val withScheme = if (value.contains(SCHEME)) {
            value
        } else {
            "https://" + value.trimStart(*charArrayOf())
        }
        return publicSource(withScheme)
    }

    // Fields that hold something, but no usable link.
    fun invalidIndexes(raw: List<String>) = raw.mapIndexedNotNull { index, value ->
        index.takeIf { !isOpen(value) && linkUrl(value).isEmpty() }
    }

    // Where Done moves on — or shuts the keyboard.
    data class DoneMove(val links: List<String>, val focus: Int?)

    // Null when the current field has no usable link; otherwise the next
    // open field, a new row while under the cap, or no focus at all.
    fun nextOnDone(links: List<String>, from: Int): DoneMove? {
        val current = links.getOrElse(from) { "" }
        if (linkUrl(current).isEmpty()) return null
        val open = links.indices.firstOrNull { it != from && isOpen(links[it]) }
        return when {
            open != null -> DoneMove(links, open)
            links.size < MAX_LINKS -> DoneMove(links + "", links.size)
            else -> DoneMove(links, null)
        }
    }

    // The distinct usable URLs, at most MAX_LINKS of them.
    fun readUrls(raw: List<String>) = raw
        .map(::linkUrl)
        .filter { it.isNotEmpty() }
        .distinct()
        .take(MAX_LINKS)

    // ---- reading -------------------------------------------------------

    // What we were able to draw from the links.
    data class Suggestions(
        val interests: List<String> = emptyList(),
        val interestWords: List<String> = emptyList(),
        val workAreas: List<String> = emptyList(),
        val jobTitle: String = "",
        val bio: String = ""
    ) {
        val found: Boolean
            get() = interests.isNotEmpty() || interestWords.isNotEmpty() ||
                workAreas.isNotEmpty() || jobTitle.isNotEmpty() || bio.isNotEmpty()
    }

    // Combines what was read from the social profiles with what was read
    // from the page. Page results count only when the page was read; the
    // social job title and bio win over the page's.
    fun merge(
        socialInterests: List<String>, socialWorkAreas: List<String>,
        socialJobTitle: String?, socialBio: String?,
        pageWasRead: Boolean, pageInterests: List<String>,
        pageJobTitle: String?, pageBio: String?,
        pageInterestSlugs: List<String> = emptyList(),
        pageWorkAreas: List<String> = emptyList()
    ): Suggestions {
        val interests = (socialInterests + if (pageWasRead) pageInterestSlugs else emptyList())
            .filter { it.isNotBlank() }
            .distinct()
        val words = if (pageWasRead) pageInterests.filter { it.isNotBlank() } else emptyList()
        val workAreas = (socialWorkAreas + if (pageWasRead) pageWorkAreas else emptyList())
            .filter { it.isNotBlank() }.distinct()
        val jobTitle = (socialJobTitle?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (pageWasRead) pageJobTitle?.trim() else null).orEmpty().take(80)
        val bio = (socialBio?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (pageWasRead) pageBio?.trim() else null).orEmpty().take(OnboardingAbout.MAX_LENGTH)
        return Suggestions(interests, words, workAreas, jobTitle, bio)
    }

    // --- From suggestions to a prefilled form ---

    // Day/work pre-selection from the work areas the links hinted at.
    fun dayPrefill(
        day: List<String>, work: List<String>, suggested: Suggestions,
        offered: List<String>
    ): Pair<List<String>, List<String>>? {
        if (day.isNotEmpty() || work.isNotEmpty()) return null
        // "science" is offered as "education".
        val mapped = suggested.workAreas
            .map { if (it == "science") "education" else it }
            .distinct()
            .filter { it in offered }
            .take(2)
        // "student" only when no work area is left to pre-select.
        val professional = suggested.workAreas.contains("student")
        if (mapped.isEmpty() && !professional) return null
        val day = if (professional && mapped.isEmpty()) listOf("student") else listOf("employed")
        return day to mapped
    }

    // Pre-selects topics for one question: those the suggestions name by
    // slug, plus those whose slug or label matches an extracted word. What
    // was already picked stays, at most `max` are added, and null means
    // nothing would be added.
    fun wantPrefill(
        picked: List<String>, suggested: Suggestions,
        options: List<Pair<String, String>>, max: Int
    ): List<String>? {
        val known = options.map { it.first }.toSet()
        val words = suggested.interestWords.map(::plain).toSet()
        val byWord = options.filter { (slug, label) ->
            plain(label) in words || plain(slug) in words
        }.map { it.first }
        val added = (suggested.interests.filter { it in known } + byWord)
            .distinct()
            .filterNot { it in picked }
            .take(max)
        return added.takeIf { it.isNotEmpty() }?.let { picked + it }
    }

    // Lowercased, with whatever NOT_WORD matches turned into spaces, so
    // small differences in punctuation cannot cost a match.
    private val NOT_WORD = Regex("")
    fun plain(text: String) = text.lowercase().replace(NOT_WORD, " ").trim()

    // The About strategy, minus reading Android state: never overwrite
    // what the user wrote by hand.
    fun aboutPrefill(text: String, lastDraft: String?, suggested: Suggestions): String? {
        val offer = suggested.bio
        if (offer.isEmpty()) return null
        // Only an empty field or our own last draft may be replaced.
        if (text.isNotBlank() && text != lastDraft) return null
        return offer
    }

    // Which "could not read your profiles" message to show, given the
    // profile-read outcome and what is shown on screen.
    //
    //  • failed and empty outcomes explain themselves;
    //  • a ready read with no bio and no draft on screen is an empty
    //    result by another name;
    //  • anything else stays quiet.
    fun aboutMiss(status: String?, bio: String?, drafted: Boolean) = when {
        status == "failed" -> "failed"
        status == "empty" -> "empty"
        status == "ready" && bio.isNullOrEmpty() && !drafted -> "empty"
        else -> null
    }
}
