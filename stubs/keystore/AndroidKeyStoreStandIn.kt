// STAND-IN for the device's Android Keystore (the "AndroidKeyStore" JCA provider), which Robolectric
// lacks. It offers what the app asks of it: the KeyStore, and the AES and HmacSHA256 key generators
// and EC key pair generator driven by KeyGenParameterSpec. Keys are made by the JDK and kept in
// memory for the life of the process; no secure hardware is involved. The test JVM lists it as a
// security provider (-Djava.security.properties, see build/prepare.sh), so it is there before the
// app starts; it reads the app's KeyGenParameterSpec by reflection, as that class lives in
// Robolectric's sandbox.
package com.brivarix.stubs.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyGenerator.HmacSHA256", HmacGenerator::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
    }

    companion object {
        private val keys: MutableMap<String, Key> = ConcurrentHashMap()
        private val certificates: MutableMap<String, Certificate> = ConcurrentHashMap()
    }

    /** Holds only the public key of a generated pair, as the keystore's self-signed certificate does. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String) = Unit
        override fun toString() = "Certificate(${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificate(alias: String): Certificate? = certificates[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = certificates[alias]?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key
            chain?.firstOrNull()?.let { certificates[alias] = it }
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keystore stand-in: encoded keys are not imported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            certificates[alias] = cert
        }
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
            certificates.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys + certificates.keys)
        override fun engineContainsAlias(alias: String) = alias in keys || alias in certificates
        override fun engineSize() = (keys.keys + certificates.keys).size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = alias !in keys && alias in certificates
        override fun engineGetCertificateAlias(cert: Certificate): String? = certificates.entries.firstOrNull { it.value == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /** The parts of the app's KeyGenParameterSpec the generators use. */
    private class Spec(val spec: Any) {
        private fun get(name: String): Any? = spec.javaClass.getMethod(name).invoke(spec)
        val alias get() = get("getKeystoreAlias") as String
        val keySize get() = get("getKeySize") as Int
        val strongBox get() = get("isStrongBoxBacked") as Boolean
        val parameters get() = get("getAlgorithmParameterSpec") as AlgorithmParameterSpec?

        /** The device has no StrongBox: the same exception the platform throws. */
        fun strongBoxUnavailable() = Class.forName("android.security.keystore.StrongBoxUnavailableException", true, spec.javaClass.classLoader)
            .getConstructor().newInstance() as RuntimeException

        companion object {
            fun of(params: AlgorithmParameterSpec) =
                Spec(params.takeIf { it.javaClass.name == "android.security.keystore.KeyGenParameterSpec" }
                    ?: throw IllegalArgumentException("KeyGenParameterSpec required"))
        }
    }

    /** A secret key generator: [bytes] random bytes, kept under the spec's alias. */
    abstract class SecretGenerator(private val algorithm: String, private val bytes: Int) : KeyGeneratorSpi() {
        private var spec: Spec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = Spec.of(params)
            random?.let { this.random = it }
        }
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "KeyGenParameterSpec required" }
            val size = if (spec.keySize > 0) spec.keySize / 8 else bytes
            return SecretKeySpec(ByteArray(size).also(random::nextBytes), algorithm).also { keys[spec.alias] = it }
        }
    }

    class AesGenerator : SecretGenerator("AES", 32)
    class HmacGenerator : SecretGenerator("HmacSHA256", 32)

    /** EC key pairs on the spec's curve; there is no StrongBox here. */
    class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: Spec? = null

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = Spec.of(params)
            if (spec.strongBox) throw spec.strongBoxUnavailable()
            this.spec = spec
        }
        override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "KeyGenParameterSpec required" }
            val pair = KeyPairGenerator.getInstance("EC").apply {
                spec.parameters?.let { initialize(it) }
            }.generateKeyPair()
            keys[spec.alias] = pair.private as PrivateKey
            certificates[spec.alias] = PublicKeyCertificate(pair.public)
            return pair
        }
    }
}
