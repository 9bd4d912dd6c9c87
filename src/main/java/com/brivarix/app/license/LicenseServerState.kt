/*
 * Maps license states to and from their wire strings.
 */
package com.brivarix.app.license

enum class LicenseServerState(val wireValue: String) {
    TRIAL("trial"),
    ACTIVE("active"),
    EXPIRED("expired"),
    BLOCKED("blocked"),
    NOT_REGISTERED("not_registered"),
    INVALID_REQUEST("invalid_request"),
    OFFLINE("offline"),
    UNKNOWN("unknown");

    companion object {
        fun fromWire(raw: String): LicenseServerState {
            // The match trims and ignores case, so " Active " gives ACTIVE, and any string that
            // matches no entry, including a blank one, gives UNKNOWN.
            return entries.firstOrNull { it.wireValue.equals(raw.trim(), ignoreCase = true) } ?: UNKNOWN
        }
    }
}
