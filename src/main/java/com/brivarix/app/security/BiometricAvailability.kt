/*
 * Outcomes of a biometric capability check, as enum values.
 */
package com.brivarix.app.security

enum class BiometricAvailability {
    AVAILABLE,
    NONE_ENROLLED,
    UNAVAILABLE
}
