/*
 * Stand-in for the LiveKit Android client (io.livekit:livekit-android), compiled into the app in
 * place of the library. The real client cannot run on the JVM: its WebRTC core is native Android
 * code, and it needs an audioswitch build that no registry here serves. Only the members the app
 * calls are written, from those calls. No audio is produced and no agent joins.
 */
package io.livekit.android.util

import kotlin.jvm.internal.CallableReference
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty0
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** An object whose observable properties are backed by [FlowDelegate]s, looked up by property name. */
interface FlowObservableOwner {
    val flowDelegates: MutableMap<String, FlowDelegate<*>>
}

/** Holds a property's value in a [MutableStateFlow], so every write is seen by the property's flow. */
class FlowDelegate<T>(initial: T) : ReadWriteProperty<Any?, T> {
    internal val stateFlow = MutableStateFlow(initial)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = stateFlow.value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        stateFlow.value = value
    }
}

/** Declares an observable property of a [FlowObservableOwner] and registers it under its name. */
internal fun <T> flowDelegate(initial: T) =
    PropertyDelegateProvider<FlowObservableOwner, FlowDelegate<T>> { owner, property ->
        FlowDelegate(initial).also { owner.flowDelegates[property.name] = it }
    }

/**
 * The value stream of an observable property, taken from a bound reference such as
 * `participant::audioLevel`. It emits the current value first and then every change.
 */
@Suppress("UNCHECKED_CAST")
val <T> KProperty0<T>.flow: StateFlow<T>
    get() {
        val owner = (this as? CallableReference)?.boundReceiver as? FlowObservableOwner
        val delegate = owner?.flowDelegates?.get(name)
            ?: throw IllegalArgumentException("$name is not an observable property")
        return delegate.stateFlow as StateFlow<T>
    }
