package com.brivarix.app.data.index.schema

import kotlinx.serialization.json.Json

/** Json of the drive files (marker, config mirror, index): defaults are written, so the schema tags are. */
val brivaRixJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/** Json of the journal: one object per line, null fields left out. */
val brivaRixJsonLines: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
}
