/*
 * Suspends while BrandPresentationClient refreshes brand presentation data and applies it.
 */
package com.peldanor.sponic

import com.peldanor.sponic.network.BrandPresentationClient

internal suspend fun refreshBrandPresentation() {
    BrandPresentationClient.refreshAndApply()
}
