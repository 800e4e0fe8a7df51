/*
 * Tracks which wizard session is on screen and runs at most one save tail at a time on a scope
 * that outlives the wizard, tied to the session that started it. A caller claims an id with open,
 * checks it with isCurrent, and hands the save's tail to finish. While that job runs, busy stays
 * true, dismiss refuses, and a reopen given to deferOpenIfBusy is parked. When the job ends, its
 * finally block clears the slot and busy, then runs the parked reopen only if the body returned
 * normally.
 */
package com.peldanor.sponic.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The tail of an event wizard's save, pinned to the wizard session that
 * started it.
 *
 * Sessions are monotonic ids: [open] claims one, [dismiss] releases it,
 * and [isCurrent] tells whether an id is the one being shown. While a
 * tail runs, [busy] holds: dismisses are refused and reopens handed to
 * [deferOpenIfBusy] wait until the tail settles.
 *
 * @param scope a scope that outlives the wizard.
 * @param onBusyChange mirrors every change of [busy] to the caller.
 */
class EventWizardFinisher(
  private val scope: CoroutineScope,
  private val onBusyChange: (Boolean) -> Unit = {},
) {

  /** The current session id; [NONE] when no wizard is open. */
  var session = NONE
    private set

  /** A tail is in flight. */
  var busy = false
    private set

  private var lastSession = NONE
  private var job: Job? = null

  /** The [session] whose tail [job] runs ([NONE] when idle). */
  private var jobSession = NONE

  /** A reopen recorded while [busy]; the last one wins. */
  private var pendingOpen: (() -> Unit)? = null

  /** Claims a new non-zero session and makes it current. */
  fun open(): Long {
    // Pre-incrementing from NONE makes the first id 1 and keeps ids unique within this instance;
    // open, dismiss, open yields 1 then 2, so a save tagged 1 is no longer current.
    session = ++lastSession
    return session
  }

  /** True when [session] is the current one; [NONE] is never current. */
  fun isCurrent(session: Long): Boolean = session != NONE && session == this.session

  /** Closes a non-busy wizard. Returns whether anything was dismissed —
   *  false while a tail is in flight or for a stale session. */
  fun dismiss(session: Long): Boolean {
    // Busy is checked first, so a wizard whose tail is running cannot be closed; a stale id, such
    // as 1 after open returned 2, also gives false.
    if (busy || !isCurrent(session)) return false
    this.session = NONE
    return true
  }

  /** Defers a reopen while [busy] and reports whether it did. */
  fun deferOpenIfBusy(open: () -> Unit): Boolean {
    if (!busy) return false
    // Only one deferred open is kept; a later call overwrites an earlier one.
    pendingOpen = open
    return true
  }

  /** Runs the finish tail once, under the save's session. A second call
   *  for the same session while one runs returns the running job; a call
   *  for another session while one runs returns null.
   *
   *  Returns null as well when the session is not current or the scope
   *  is no longer active. When the tail completes normally, a reopen
   *  deferred meanwhile is run; when it fails, that reopen is dropped. */
  fun finish(session: Long, body: suspend () -> Unit): Job? {
    if (!isCurrent(session) || !scope.isActive) return null
    // Repeated finish calls for the same session share one running tail; a running tail for
    // another session makes this call return null rather than start a second one.
    job?.takeIf { it.isActive }?.let {
      return if (jobSession == session) it else null
    }
    val launched = scope.launch(start = CoroutineStart.LAZY) {
      var settled = false
      try {
        body()
        settled = true
      } finally {
        // Only the tail that still owns the slot settles it.
        if (job === coroutineContext[Job]) {
          job = null
          jobSession = NONE
          setBusy(false)
          val next = pendingOpen
          pendingOpen = null
          if (settled && next != null) next()
        }
      }
    }
    // The slot is set before the lazy launch is started, so the tail
    // always finds its own job there.
    job = launched
    jobSession = session
    // busy turns true before the job starts, so dismiss and deferOpenIfBusy see it as soon as
    // finish returns.
    setBusy(true)
    launched.start()
    return launched
  }

  /** Updates [busy] and notifies [onBusyChange], on changes only. */
  private fun setBusy(value: Boolean) {
    // Repeated settings of the same value do not notify onBusyChange again.
    if (busy == value) return
    busy = value
    onBusyChange(value)
  }

  companion object {
    /** "No session"; claimed ids start at 1. */
    const val NONE = 0L
  }
}
