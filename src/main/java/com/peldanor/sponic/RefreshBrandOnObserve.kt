/*
 * Private suspend helper making the same BrandPresentationClient refresh-and-apply call.
 */
package com.peldanor.sponic

import com.peldanor.sponic.network.BrandPresentationClient

internal suspend fun refreshBrandOnObserve() {
    BrandPresentationClient.refreshAndApply()
}
