/*
 * The "more info" card stacks of ideas (spotka-idea-more-info). loadMoreInfoStacks asks for the
 * stacks of every listed idea that has none yet (or whose stack is older than the client's TTL),
 * keeps stacks with enough cards, and forgets an ask that failed so it is tried again.
 * revealMoreInfo opens a stack and refreshes it (and the member's distance to the venue) when it
 * is stale; refreshMoreInfoStack does the refresh for one subject key ("city_events:42").
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaMoreInfoClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs [request] with the current (or a refreshed) token, once more with a refreshed token after
 * a 401. Null when nobody is signed in.
 */
private suspend fun <T> withMoreInfoAuth(
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    request: suspend (String) -> SpotkaMoreInfoClient.Result<T>,
): SpotkaMoreInfoClient.Result<T>? {
    val token = authToken?.takeIf { it.isNotBlank() } ?: refreshAuthToken?.invoke()?.takeIf { it.isNotBlank() } ?: return null
    val first = request(token)
    if (first is SpotkaMoreInfoClient.Result.Error && first.statusCode == 401) {
        val fresh = refreshAuthToken?.invoke()?.takeIf { it.isNotBlank() } ?: return first
        return request(fresh)
    }
    return first
}

/** The subject behind a stack key such as "city_events:42"; null for a malformed key. */
private fun subjectOfKey(key: String): SpotkaMoreInfoClient.Subject? {
    val table = key.substringBefore(':', "")
    val id = key.substringAfter(':', "")
    return if (table.isEmpty() || id.isEmpty()) null else SpotkaMoreInfoClient.Subject(table, id)
}

/**
 * Fetches the stacks of [ideas] that have none yet or whose last ask is older than the TTL,
 * skipping subjects already being fetched. A stack with fewer than MIN_CARDS cards is dropped,
 * and an open stack that disappears is closed.
 */
internal suspend fun loadMoreInfoStacks(
    moreInfoInFlight: SnapshotStateMap<String, Boolean>,
    moreInfoAskedAt: SnapshotStateMap<String, Long>,
    moreInfoClient: SpotkaMoreInfoClient,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    moreInfoStacks: SnapshotStateMap<String, List<SpotkaMoreInfoClient.Card>>,
    moreInfoOpenKey: MutableState<String?>,
    ideas: List<SpotkaIdeasClient.Idea>,
) {
    val now = System.currentTimeMillis()
    val subjects = ideas.asSequence()
        .mapNotNull { SpotkaMoreInfoClient.subjectFor(it.city_event_id, it.activity_id) }
        .distinctBy { it.key }
        .filter { moreInfoInFlight[it.key] != true }
        .filter { subject -> moreInfoAskedAt[subject.key]?.let { now - it > SpotkaMoreInfoClient.TTL_MS } ?: true }
        .toList()
    if (subjects.isEmpty()) return
    subjects.forEach { moreInfoInFlight[it.key] = true; moreInfoAskedAt[it.key] = now }
    try {
        when (val result = withMoreInfoAuth(authToken, refreshAuthToken) { token -> moreInfoClient.stacks(token, subjects) }) {
            is SpotkaMoreInfoClient.Result.Ok -> subjects.forEach { subject ->
                val cards = result.data.stacks[subject.key].orEmpty()
                if (cards.size >= SpotkaMoreInfoClient.MIN_CARDS) {
                    moreInfoStacks[subject.key] = cards
                } else {
                    moreInfoStacks.remove(subject.key)
                    if (moreInfoOpenKey.value == subject.key) moreInfoOpenKey.value = null
                }
            }
            else -> subjects.forEach { moreInfoAskedAt.remove(it.key) }
        }
    } finally {
        subjects.forEach { moreInfoInFlight.remove(it.key) }
    }
}

/**
 * Refreshes the stack of one subject [key] and, in parallel on [scope], the member's distance to
 * its venue ([moreInfoDistance] holds the key with its context; a newer request, counted in
 * [moreInfoDistanceSeq], wins).
 */
internal suspend fun refreshMoreInfoStack(
    scope: CoroutineScope,
    moreInfoAskedAt: SnapshotStateMap<String, Long>,
    moreInfoStacks: SnapshotStateMap<String, List<SpotkaMoreInfoClient.Card>>,
    prefs: SharedPreferences,
    moreInfoDistanceSeq: MutableIntState,
    moreInfoDistance: MutableState<Pair<String, SpotkaMoreInfoClient.DistanceContext?>?>,
    moreInfoClient: SpotkaMoreInfoClient,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    moreInfoOpenKey: MutableState<String?>,
    key: String,
) {
    val subject = subjectOfKey(key) ?: return
    val seq = moreInfoDistanceSeq.intValue + 1
    moreInfoDistanceSeq.intValue = seq
    scope.launch {
        val distance = withMoreInfoAuth(authToken, refreshAuthToken) { token -> fetchDistanceContext(token, moreInfoClient, subject) }
        if (seq == moreInfoDistanceSeq.intValue && distance is SpotkaMoreInfoClient.Result.Ok) {
            moreInfoDistance.value = key to distance.data.distance_context
        }
    }
    moreInfoAskedAt[key] = System.currentTimeMillis()
    when (val result = withMoreInfoAuth(authToken, refreshAuthToken) { token -> moreInfoClient.stacks(token, listOf(subject)) }) {
        is SpotkaMoreInfoClient.Result.Ok -> {
            val cards = result.data.stacks[key].orEmpty()
            if (cards.size >= SpotkaMoreInfoClient.MIN_CARDS) {
                moreInfoStacks[key] = cards
            } else {
                moreInfoStacks.remove(key)
                if (moreInfoOpenKey.value == key) moreInfoOpenKey.value = null
            }
        }
        else -> moreInfoAskedAt.remove(key)
    }
}

/**
 * Opens the stack of [key]. A stack older than the TTL is refreshed (with the distance); a fresh
 * one only fetches the distance when none is held for this key.
 */
internal fun revealMoreInfo(
    key: String,
    scope: CoroutineScope,
    openKey: MutableState<String?>,
    askedAt: SnapshotStateMap<String, Long>,
    stacks: SnapshotStateMap<String, List<SpotkaMoreInfoClient.Card>>,
    prefs: SharedPreferences,
    distanceSeq: MutableIntState,
    distance: MutableState<Pair<String, SpotkaMoreInfoClient.DistanceContext?>?>,
    client: SpotkaMoreInfoClient,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
) {
    openKey.value = key
    val stale = askedAt[key]?.let { System.currentTimeMillis() - it > SpotkaMoreInfoClient.TTL_MS } ?: true
    if (stale) {
        scope.launch {
            refreshMoreInfoStack(
                scope = scope,
                moreInfoAskedAt = askedAt,
                moreInfoStacks = stacks,
                prefs = prefs,
                moreInfoDistanceSeq = distanceSeq,
                moreInfoDistance = distance,
                moreInfoClient = client,
                authToken = authToken,
                refreshAuthToken = refreshAuthToken,
                moreInfoOpenKey = openKey,
                key = key,
            )
        }
    } else if (distance.value?.first != key) {
        val subject = subjectOfKey(key) ?: return
        val seq = distanceSeq.intValue + 1
        distanceSeq.intValue = seq
        scope.launch {
            val result = withMoreInfoAuth(authToken, refreshAuthToken) { token -> fetchDistanceContext(token, client, subject) }
            if (seq == distanceSeq.intValue && result is SpotkaMoreInfoClient.Result.Ok) {
                distance.value = key to result.data.distance_context
            }
        }
    }
}
