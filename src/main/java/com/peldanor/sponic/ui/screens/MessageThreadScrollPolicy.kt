/*
 * Stateless decision helpers for a message list. isNearBottom and isSettleActive supply the
 * conditions for shouldPinToLatest. When it returns true, scrollDeltaToPinLastItemBottom gives the
 * pixels to scroll. shouldAutoScrollOnListChange gates scrolling on list changes separately. All
 * inputs come from the caller's layout info and clock.
 */
package com.peldanor.sponic.ui.screens

/**
 * Shared scroll rules for message threads.
 *
 * These helpers pin to the last item's bottom edge rather than aligning by item index.
 */
object MessageThreadScrollPolicy {
    /** Duration of the settle window after a thread opens. */
    const val INITIAL_OPEN_SETTLE_MS: Long = 5_000L

    /** px of slack from the absolute last item's bottom to viewport bottom. */
    const val NEAR_BOTTOM_THRESHOLD_PX: Int = 160

    /**
     * True when the list is empty, or the last item is visible and its bottom lies
     * at most [thresholdPx] below the viewport end.
     */
    fun isNearBottom(
        totalItems: Int,
        lastVisibleIndex: Int,
        lastVisibleOffset: Int,
        lastVisibleSize: Int,
        viewportEndOffset: Int,
        thresholdPx: Int = NEAR_BOTTOM_THRESHOLD_PX,
    ): Boolean {
        if (totalItems <= 0) return true
        // If any item lies beyond the last visible one, the newest message is off screen whatever
        // the pixel offsets.
        if (lastVisibleIndex < totalItems - 1) return false
        val itemBottom = lastVisibleOffset + lastVisibleSize
        // An item bottom at 1,300 with the viewport end at 1,200 is 100 px past and counts as
        // near; at 1,400 it is 200 px past and does not. A negative difference, meaning the item
        // ends above the viewport end, is always near.
        return itemBottom - viewportEndOffset <= thresholdPx
    }

    fun shouldAutoScrollOnListChange(
        suppressNext: Boolean,
        itemCount: Int,
    ): Boolean {
        // A suppressed change never scrolls, and an empty list has nothing to scroll to.
        if (suppressNext) return false
        return itemCount > 0
    }

    /**
     * The comparison is strict, so the window is already over at the deadline itself.
     */
    fun isSettleActive(settleUntilElapsedRealtimeMs: Long, nowElapsedRealtimeMs: Long): Boolean =
        nowElapsedRealtimeMs < settleUntilElapsedRealtimeMs

    /**
     * Whether to repin to the newest message after a list update: never while the
     * composer is focused; otherwise when armed and either [settleActive] or [nearBottom].
     */
    fun shouldPinToLatest(
        pinArmed: Boolean,
        settleActive: Boolean,
        nearBottom: Boolean,
        composerFocused: Boolean = false,
    ): Boolean = !composerFocused && pinArmed && (settleActive || nearBottom)

    /**
     * Delta for a pixel scroll so the last item’s bottom aligns with the viewport
     * end, without changing logical item indices.
     */
    fun scrollDeltaToPinLastItemBottom(
        lastItemOffset: Int,
        lastItemSize: Int,
        viewportEndOffset: Int,
    ): Int = lastItemOffset + lastItemSize - viewportEndOffset
}
