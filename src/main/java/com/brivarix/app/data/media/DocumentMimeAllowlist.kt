package com.brivarix.app.data.media

/**
 * Allowlist de documentos aceitos pela categoria documentos: pdf, office
 * (doc/docx, xls/xlsx, ppt/pptx), txt, csv, rtf, odt/ods/odp, epub e
 * arquivos compactados.
 *
 * Este objeto só decide a **elegibilidade** por nome+MIME.
 */
object DocumentMimeAllowlist {

    /** extensão (minúscula, sem ponto) → MIME canônico */
    val EXTENSION_TO_MIME: Map<String, String> = mapOf(
        "pdf" to "application/pdf",
        "doc" to "application/msword",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xls" to "application/vnd.ms-excel",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "ppt" to "application/vnd.ms-powerpoint",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "txt" to "text/plain",
        "csv" to "text/csv",
        "rtf" to "application/rtf",
        "odt" to "application/vnd.oasis.opendocument.text",
        "ods" to "application/vnd.oasis.opendocument.spreadsheet",
        "odp" to "application/vnd.oasis.opendocument.presentation",
        "epub" to "application/epub+zip",
        "zip" to "application/zip",
        "rar" to "application/x-rar-compressed",
        "7z" to "application/x-7z-compressed",
    )

    /** MIMEs alternativos aceitos para a extensão. */
    private val ALTERNATE_MIME: Map<String, Set<String>> = mapOf(
        "rar" to setOf("application/vnd.rar", "application/x-rar-compressed"),
    )

    fun isAllowedDocument(fileName: String, mime: String?): Boolean {
        // Only the last suffix counts and case is ignored. "report.PDF" gives "pdf", "a.tar.gz"
        // gives "gz", and a name with no dot gives "" and is rejected.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        val canonical = EXTENSION_TO_MIME[ext] ?: return false
        // A missing, blank or generic MIME leaves the decision to the extension alone.
        if (mime.isNullOrBlank() || mime == "application/octet-stream") return true
        if (mime == canonical) return true
        // Any other MIME rejects the file. For example, "x.pdf" with "text/plain" is refused.
        return ALTERNATE_MIME[ext]?.contains(mime) == true
    }
}
