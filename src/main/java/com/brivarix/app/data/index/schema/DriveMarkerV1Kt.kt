package com.brivarix.app.data.index.schema

/**
 * Default schema tag for DriveMarkerV1; its "/1" suffix pairs with V1.
 */
const val DRIVE_MARKER_SCHEMA = "brivarix.drive/1"
