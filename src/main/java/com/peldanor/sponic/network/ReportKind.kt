/*
 * Two report kinds, each carrying the lowercase string it is sent as in a form.
 */
package com.peldanor.sponic.network

enum class ReportKind(val formValue: String) {
    BUG("bug"),
    FEATURE("feature"),
}
