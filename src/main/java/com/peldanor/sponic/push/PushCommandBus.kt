/*
 * Delivers push commands to in-process collectors through a shared flow, and separately stores the
 * nonce of the last command a consumer marked as handled.
 */
package com.peldanor.sponic.push

import kotlin.jvm.Volatile
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Process-local bus for push → Activity commands. */
object PushCommandBus {
    /**
     * A replay of one hands the newest command to collectors that subscribe after it was
     * submitted.
     */
    private val _commands = MutableSharedFlow<PushCommand>(
        replay = 1,
        extraBufferCapacity = 8,
    )
    val commands: SharedFlow<PushCommand> = _commands.asSharedFlow()

    fun submit(cmd: PushCommand) {
        _commands.tryEmit(cmd)
    }

    /** Last consumed command nonce (process-local). */
    fun getLastConsumedNonce(): String? = lastConsumedNonce

    fun setLastConsumedNonce(nonce: String?) {
        lastConsumedNonce = nonce
    }

    @Volatile
    private var lastConsumedNonce: String? = null
}
