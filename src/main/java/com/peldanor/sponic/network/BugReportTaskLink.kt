/*
 * Builds the web task-board link for a bug-report task from its task number.
 */
package com.peldanor.sponic.network

/**
 * Web task-board link for a bug-report task, keyed by its `task_no`.
 */
object BugReportTaskLink {
    private const val BUG_CAPTURE_URL =
        "https://portal.example/en/work/tasks/bug-capture"

    /**
     * Selects the task among the user's tasks in all states.
     */
    fun forTask(taskNo: Int): String =
        "$BUG_CAPTURE_URL?mine=1&state=all&task=$taskNo"
}
