package com.brivarix.app.core.model

import kotlinx.serialization.Serializable

/** Which media to select. */
@Serializable
enum class SelectionMode { UNCONFIGURED, ALL_PHOTOS, SELECTED_FOLDERS }
