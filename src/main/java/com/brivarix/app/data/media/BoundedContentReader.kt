package com.brivarix.app.data.media

import com.brivarix.app.core.model.MediaCandidate
import com.brivarix.app.core.model.MediaOpener

/**
 * Lê no máximo [maxBytes] do começo da stream de [item].
 *
 * @return bytes lidos (podem ser menos que [maxBytes]), ou null em falha de leitura.
 */
public object BoundedContentReader {

    public fun readPrefix(opener: MediaOpener, item: MediaCandidate, maxBytes: Int): ByteArray? {
        return try {
            opener.open(item).use { stream ->
                val buffer = ByteArray(maxBytes)
                var total = 0
                // A single read may return fewer bytes, so keep reading until maxBytes or end of
                // stream.
                while (total < maxBytes) {
                    val read = stream.read(buffer, total, maxBytes - total)
                    if (read == -1) break
                    total += read
                }
                // For example, a 10-byte stream with maxBytes 64 yields 10 bytes.
                buffer.copyOf(total)
            }
        } catch (_: Exception) {
            null
        }
    }
}
