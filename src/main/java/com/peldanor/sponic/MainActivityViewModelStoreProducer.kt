/*
 * Exposes the activity's ViewModelStore as a function, fetched from the activity on each invoke
 * call.
 */
package com.peldanor.sponic

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class MainActivityViewModelStoreProducer(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
