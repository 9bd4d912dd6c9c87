package com.brivarix.app.data.history

/** Identificador de schema do histórico USB. */
const val USB_HISTORY_SCHEMA: String = "brivarix.usbhistory/1"
