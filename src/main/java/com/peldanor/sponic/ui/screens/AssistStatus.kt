/*
 * States of an assist session: Idle, requesting a token, connecting, and connected.
 */
package com.peldanor.sponic.ui.screens

internal enum class AssistStatus { Idle, RequestingToken, Connecting, Connected }
