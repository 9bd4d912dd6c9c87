package com.brivarix.app.data.media

/**
 * Heurística determinística para detectar CSV de senhas do navegador,
 * sem Android framework e sem ler o arquivo inteiro: basta um prefixo
 * curto do header.
 *
 * Duas camadas:
 *
 * 1. **Nome.** Heurística simples por nome/extensão. Somente `.csv`
 *    é considerado.
 * 2. **Header sniff.** Quando o nome não dispara, inspecionamos um
 *    prefixo do arquivo; um header com todas as colunas de
 *    [SENSITIVE_HEADER_COLUMNS] marca o arquivo como sensível.
 */
object SensitiveCsvGuard {
    private val SUSPICIOUS_NAME_FRAGMENTS: List<String> =
        listOf("password", "passwords", "senha", "senhas")

    /** Colunas que, todas presentes no header, identificam um export de senhas. */
    private val SENSITIVE_HEADER_COLUMNS: Set<String> =
        setOf("url", "username", "password")

    /**
     * Quantos bytes do prefixo usar para a análise de header.
     */
    const val MAX_HEADER_PREFIX_BYTES: Int = 8 * 1024

    /** `true` se o **nome** do arquivo dispara a heurística. Somente `.csv`. */
    fun isSuspiciousName(fileName: String): Boolean {
        val lower = fileName.trim().lowercase()
        if (!lower.endsWith(".csv")) return false
        val base = lower.replace(Regex(""), "")
        return SUSPICIOUS_NAME_FRAGMENTS.any { base.contains(it) }
    }

    /**
     * `true` se o header do CSV (primeira linha não-vazia) contém todas as
     * colunas de [SENSITIVE_HEADER_COLUMNS].
     *
     * Descarta o BOM UTF-8 antes de decodificar em UTF-8.
     */
    fun hasSensitiveHeader(headerPrefix: ByteArray): Boolean {
        if (headerPrefix.isEmpty()) return false
        // Remove o BOM UTF-8 se presente.
        val payload = if (headerPrefix.size >= 3 &&
            headerPrefix[0] == UTF8_BOM[0] &&
            headerPrefix[1] == UTF8_BOM[1] &&
            headerPrefix[2] == UTF8_BOM[2]
        ) {
            headerPrefix.copyOfRange(3, headerPrefix.size)
        } else headerPrefix
        val text = String(payload, Charsets.UTF_8)
        val firstLine = text.lineSequence().firstOrNull { it.isNotBlank() } ?: return false
        // Autodetect simples: se há mais ';' do que ',', usa ';', senão ','.
        val semis = firstLine.count { it == ';' }
        val commas = firstLine.count { it == ',' }
        val delim = if (semis > commas) ';' else ','
        val cols = firstLine.split(delim).map {
            it.trim().trim('"').trim('\'').trim().lowercase()
        }
        return SENSITIVE_HEADER_COLUMNS.all { it in cols }
    }

    /**
     * Versão "completa": nome **OU** header sniff. Recebe um callback
     * que devolve os primeiros bytes do arquivo. Se o callback lançar
     * ou devolver `null`, o header não é considerado sensível.
     */
    fun isSensitiveCsv(fileName: String, readHeaderPrefix: () -> ByteArray?): Boolean {
        if (isSuspiciousName(fileName)) return true
        val lower = fileName.trim().lowercase()
        if (!lower.endsWith(".csv")) return false
        val sniff = try {
            readHeaderPrefix()
        } catch (e: Exception) {
            null
        }
        return sniff?.let { hasSensitiveHeader(it) } ?: false
    }

    /** BOM UTF-8 para reconhecimento. */
    private val UTF8_BOM: ByteArray = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
}
