/*
 * Normalizes license codes that users type and checks them against a fixed length and a 32-symbol
 * alphabet.
 */
package com.brivarix.app.license

object LicenseCodes {
    const val LENGTH: Int = 10

    const val ALPHABET: String = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    private val whitespaceOrHyphen = Regex("[\\s-]")

    fun normalize(input: String): String {
        return input
            .trim()
            .uppercase()
            .replace(whitespaceOrHyphen, "")
            .map { char ->
                when (char) {
                    'O' -> '0'
                    'I', 'L' -> '1'
                    else -> char
                }
            }
            .joinToString(separator = "")
    }

    fun isWellFormed(normalized: String): Boolean {
        if (normalized.length != LENGTH) return false
        return normalized.all { it in ALPHABET }
    }
}
