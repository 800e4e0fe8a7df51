/*
 * Exposes the activity's default ViewModel factory as a function, read from the activity each time
 * invoke runs.
 */
package com.peldanor.sponic

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class MainActivityViewModelFactoryProducer(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory =
        activity.defaultViewModelProviderFactory
}
