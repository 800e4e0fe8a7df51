/*
 * Copies an ideas filter passed in as route arguments into the shared filter states, then reports
 * that the route filter was used up.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun ideasFilterInitEffect(
    initialIdeasQuery: String?,
    initialIdeasTags: String?,
    initialIdeasCost: String?,
    ideaFilterTags: SnapshotStateList<String>,
    onIdeasFilterConsumed: () -> Unit,
    ideaFilterCost: MutableState<String?>,
    ideaQuery: MutableState<String>
) {
    // Any non-null argument counts here, even a blank one, so a route whose filter parses to
    // nothing is still reported as consumed.
    val hadRouteIdeasFilter = initialIdeasQuery != null || initialIdeasTags != null || initialIdeasCost != null
    val routeTags = parseIdeasFilterTags(initialIdeasTags)
    val routeCost = normalizeIdeasCostBand(initialIdeasCost)
    val routeQuery = initialIdeasQuery?.trim().orEmpty()
    // When nothing usable remains, the current filter states are left untouched.
    val hasUsableRouteFilter = routeQuery.isNotEmpty() || routeTags.isNotEmpty() || routeCost != null
    if (hasUsableRouteFilter) {
        // Route tags replace the current tags instead of being merged into them.
        ideaFilterTags.clear()
        ideaFilterTags.addAll(routeTags)
        ideaFilterCost.value = routeCost
        val effectiveQuery = when {
            routeQuery.isNotEmpty() -> routeQuery
            // With no query text, the tags become the query; tags ["garden", "cafe"] give "garden
            // cafe". A cost alone gives "".
            routeTags.isNotEmpty() -> routeTags.joinToString(" ")
            else -> ""
        }
        ideaQuery.value = effectiveQuery
    }
    if (hadRouteIdeasFilter) {
        onIdeasFilterConsumed()
    }
}
