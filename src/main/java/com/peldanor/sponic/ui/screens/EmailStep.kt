/*
 * Four steps of the email flow, visible only within this file.
 */
package com.peldanor.sponic.ui.screens

internal enum class EmailStep { Email, Code, Password, SetPasswordOptional }
