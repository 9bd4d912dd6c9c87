/*
 * Enumerates the six license status labels, in declaration order.
 */
package com.brivarix.app.license

enum class LicenseStatusLabel {
    NO_SUBSCRIPTION,
    TRIALING,
    ACTIVE,
    EXPIRED,
    BLOCKED,
    UNAVAILABLE,
}
