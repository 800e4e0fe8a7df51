/*
 * Product analytics kept on the device behind an explicit consent. The consent answer lives in its
 * own preference file; until it is "granted", capture, screen and noteEmailEntry record nothing,
 * and declining drops whatever was kept. Recorded events stay in a bounded in-memory buffer
 * (oldest dropped first); there is no analytics endpoint, so nothing leaves the device. A launch
 * driver extra ("spotkaAnalyticsDriver") marks a scripted run: such runs never see the consent
 * prompt, and every event carries the driver name so scripted traffic can be told apart. Test mode,
 * switched on while the ConSim voice screen is open, tags events the same way.
 */
package com.peldanor.sponic.analytics

import android.content.Context
import android.net.Uri

/**
 * Consent-gated event recorder.
 *
 * [init] loads the stored consent; [setConsent] is what the consent card's Accept and Decline
 * record. Before consent every recording call is a no-op.
 */
object Analytics {
    private const val PREFS_NAME = "sponic_analytics"
    private const val KEY_CONSENT = "analytics_consent"
    private const val CONSENT_GRANTED = "granted"
    private const val CONSENT_DECLINED = "declined"

    /** Buffer cap; the oldest event is dropped when a new one would exceed it. */
    private const val MAX_EVENTS = 500

    /** One recorded event with its properties and wall-clock time. */
    data class Event(
        val name: String,
        val properties: Map<String, Any?>,
        val atMillis: Long,
    )

    private val events = ArrayDeque<Event>()

    /** null = not answered yet (or not loaded), true = granted, false = declined. */
    @Volatile
    private var consent: Boolean? = null

    @Volatile
    private var launchDriver: String? = null

    @Volatile
    private var testMode: Boolean = false

    /** Loads the stored consent answer. Runs from SponicApplication.onCreate. */
    fun init(context: Context) {
        consent = readConsent(context.applicationContext ?: context)
    }

    /**
     * Records the user's answer from the consent card. Declining also drops every event kept so
     * far.
     */
    fun setConsent(context: Context, granted: Boolean) {
        val app = context.applicationContext ?: context
        app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CONSENT, if (granted) CONSENT_GRANTED else CONSENT_DECLINED)
            .apply()
        consent = granted
        if (!granted) synchronized(events) { events.clear() }
    }

    /** Remembers the launch driver for this process; a blank value clears it. */
    fun noteLaunchDriver(driver: String?) {
        launchDriver = driver?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** A non-blank driver extra means the launch comes from an automation script. */
    fun isScriptedRun(driver: String?): Boolean = !driver.isNullOrBlank()

    /**
     * The consent card is due at launch when the user has not answered yet and the launch is not
     * scripted.
     */
    fun shouldShowConsentPrompt(context: Context, driver: String?): Boolean {
        if (isScriptedRun(driver)) return false
        val answer = consent ?: readConsent(context.applicationContext ?: context).also { consent = it }
        return answer == null
    }

    /** While on, events carry test_mode = true. */
    fun setTestMode(enabled: Boolean) {
        testMode = enabled
    }

    /** Records that [name] became the visible screen. */
    fun screen(name: String) {
        capture("screen_view", mapOf("screen" to name))
    }

    /**
     * Records an app opened from an email link. Only links that carry the email_type marker added
     * by AppRoutes.normalizeEmailEntry count.
     */
    fun noteEmailEntry(uri: Uri, signedIn: Boolean) {
        val emailType = runCatching { uri.getQueryParameter("email_type") }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: return
        capture(
            "email_entry",
            mapOf(
                "email_type" to emailType,
                "email_cta" to runCatching { uri.getQueryParameter("email_cta") }.getOrNull(),
                "email_link_kind" to runCatching { uri.getQueryParameter("email_link_kind") }.getOrNull(),
                "path" to uri.path,
                "signed_in" to signedIn,
            ),
        )
    }

    /** Records [event] with [properties]; does nothing until consent is granted. */
    fun capture(event: String, properties: Map<String, Any?> = emptyMap()) {
        if (consent != true) return
        val tagged = buildMap {
            putAll(properties)
            launchDriver?.let { put("driver", it) }
            if (testMode) put("test_mode", true)
        }
        synchronized(events) {
            if (events.size >= MAX_EVENTS) events.removeFirst()
            events.addLast(Event(event, tagged, System.currentTimeMillis()))
        }
    }

    /** The events kept so far, oldest first. */
    internal fun recordedEvents(): List<Event> = synchronized(events) { events.toList() }

    private fun readConsent(context: Context): Boolean? =
        when (
            runCatching {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_CONSENT, null)
            }.getOrNull()
        ) {
            CONSENT_GRANTED -> true
            CONSENT_DECLINED -> false
            else -> null
        }
}
