package com.peldanor.sponic.model

/**
 * A navigation command from Fern, decoded from a control packet by
 * [parseFernNavPacket].
 */
sealed class FernNavCommand {

  /** `app.navigate` — a complete destination, validated by [AppRoutes]. */
  data class Navigate(val route: AppRoute) : FernNavCommand()

  /** `app.interview_mode_switch` — switches the interview to `text` or
   *  `voice` mode. */
  data class SwitchInterviewMode(val mode: String) : FernNavCommand()

  /** `app.end_session` — the agent ends the session. */
  data object EndSession : FernNavCommand()

  /** `app.session_closing` — the session is closing with an outcome
   *  (see [SessionClosing]) and a reason. */
  data class Closing(
    val outcome: SessionClosing.Outcome,
    val reason: String,
  ) : FernNavCommand()
}
