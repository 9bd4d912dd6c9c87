package com.brivarix.app.remote

/** What decides whether night upload may run now; see [nightUploadBlockReasons]. A null screen state is unknown. */
data class NightUploadSnapshot(
    val withinWindow: Boolean,
    val charging: Boolean,
    val wifi: Boolean,
    val internetValidated: Boolean,
    val requiresScreenOff: Boolean,
    val screenInteractive: Boolean?,
)
