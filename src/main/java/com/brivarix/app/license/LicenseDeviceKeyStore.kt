/*
 * Contract for a device key that exports its public PEM and signs bytes.
 */
package com.brivarix.app.license

interface LicenseDeviceKeyStore {
    fun ensurePublicKeyPem(): String

    fun sign(data: ByteArray): ByteArray
}
