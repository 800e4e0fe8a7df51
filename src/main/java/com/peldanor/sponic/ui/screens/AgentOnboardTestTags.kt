/*
 * Tag strings shared by UI tests and the agent onboarding screen; each uses the "agent_onboard."
 * prefix so the tags stay unique.
 */
package com.peldanor.sponic.ui.screens

/** UI test tags for the agent onboarding screen. */
object AgentOnboardTestTags {
    const val SCREEN = "agent_onboard.screen"
    const val TEXT = "agent_onboard.text"
    const val CREATE = "agent_onboard.create"
    const val COPY = "agent_onboard.copy"
    const val DONE = "agent_onboard.done"
    const val BACK = "agent_onboard.back"
}
