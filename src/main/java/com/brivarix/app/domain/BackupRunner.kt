package com.brivarix.app.domain

/** "CHUPA CABRA" — the root drive folder backups live in. */
private const val ROOT_FOLDER = "CHUPA CABRA"

/** A path is letter + separator ("F:\") before any subfolder. */
private const val PATH_LETTER_AND_ROOT = 3

/** Headroom (64 MiB) kept free beyond the copy itself. */
private const val FREE_SPACE_MARGIN_BYTES = 64L * 1024 * 1024
