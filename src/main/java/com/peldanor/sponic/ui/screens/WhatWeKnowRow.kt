package com.peldanor.sponic.ui.screens

/** One editable row. [key] identifies the row; [origin] is optional and
 *  null when not set. */
data class WhatWeKnowRow(
    val kind: WhatWeKnowKind,
    val key: String,
    val slug: String,
    val label: String = "",
    val copyKey: String = "",
    val origin: WhatWeKnowOrigin? = null,
    val wishId: String = "",
    val text: String = ""
)
