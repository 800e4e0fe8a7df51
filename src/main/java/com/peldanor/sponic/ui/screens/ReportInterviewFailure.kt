/*
 * Sends an interview failure to SurfacedErrorTelemetry, with the shown message, the current error
 * code and an endpoint derived from that code.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.analytics.SurfacedErrorTelemetry

fun reportInterviewFailure(
    context: Context,
    msg: String,
    errorCode: MutableState<String>,
) {
    // The session type is fixed to "interview", so every report sent from here carries that label.
    SurfacedErrorTelemetry.report(
        context,
        SurfacedErrorTelemetry.Report(
            surfaceMessage = msg,
            errorCode = errorCode.value,
            sessionType = "interview",
            endpoint = interviewFailureEndpoint(errorCode.value),
        ),
    )
}
