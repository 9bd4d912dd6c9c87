/*
 * Defines three internal, module-visible outcomes for handling a volume change.
 */
package com.brivarix.app.service

internal enum class VolumeChangeAction { PROCESS, CLEAR_DEDUPE, IGNORE }
