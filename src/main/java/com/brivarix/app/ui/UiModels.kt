/*
 * Presentation helpers that derive recovery candidates from volume markers, format byte counts and
 * ISO timestamps for the pt-BR locale, and map each media type to a theme color and a string
 * resource. The functions are independent and share only the PT_BR locale.
 */
package com.brivarix.app.ui

import androidx.compose.ui.graphics.Color
import com.brivarix.app.R
import com.brivarix.app.core.model.MediaType
import com.brivarix.app.data.drive.DriveMarkerResult
import com.brivarix.app.ui.theme.brivaRixAcid
import com.brivarix.app.ui.theme.brivaRixAmber
import com.brivarix.app.ui.theme.brivaRixCyan
import com.brivarix.app.ui.theme.brivaRixDanger
import com.brivarix.app.ui.theme.brivaRixGreen

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Collects device entries from found markers and skips the current device; volumes without a found
 * marker add nothing, and a device seen on several volumes keeps only its first volume.
 */
fun recoveryCandidates(
    volumes: List<VolumeUiState>,
    currentDeviceId: String,
): List<RecoveryCandidate> =
    volumes
        .flatMap { volume ->
            val marker = (volume.markerResult as? DriveMarkerResult.Found)?.marker
            marker
                ?.devices
                ?.filter { device -> device.deviceId != currentDeviceId }
                ?.map { device -> RecoveryCandidate(volume.ref, device) }
                .orEmpty()
        }
        .distinctBy { it.device.deviceId }

fun formatBytesHuman(bytes: Long): String {
    // Negative sizes are shown as zero bytes.
    if (bytes < 0L) return "0 B"
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unitIndex = 0
    // Divides by 1024 until below 1024 or at TB; for example, 1536 becomes 1.5 after one step,
    // giving "1,5 KB" with the pt-BR comma.
    while (value >= 1024.0 && unitIndex < units.lastIndex) {
        value /= 1024.0
        unitIndex += 1
    }
    val formatted =
        if (unitIndex == 0) {
            value.toInt().toString()
        } else {
            String.format(PT_BR, "%.1f", value)
        }
    return "$formatted ${units[unitIndex]}"
}

/**
 * Shows the instant in the device zone as dd/MM/yyyy HH:mm; input that fails to parse is returned
 * unchanged.
 */
fun formatDateTimePtBr(iso: String): String {
    return try {
        val parsed = OffsetDateTime.parse(iso, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        parsed.atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", PT_BR))
    } catch (_: Throwable) {
        iso
    }
}

/**
 * The when is exhaustive over MediaType, so adding a type fails compilation until it is mapped
 * here and in categoryLabelRes.
 */
fun colorForCategory(category: MediaType): Color {
    return when (category) {
        MediaType.PHOTO -> brivaRixAcid
        MediaType.VIDEO -> brivaRixDanger
        MediaType.DOCUMENT -> brivaRixAmber
        MediaType.AUDIO -> brivaRixGreen
        MediaType.MESSENGER_MEDIA -> brivaRixCyan
    }
}

fun categoryLabelRes(category: MediaType): Int {
    return when (category) {
        MediaType.PHOTO -> R.string.usb_category_photos
        MediaType.VIDEO -> R.string.usb_category_videos
        MediaType.DOCUMENT -> R.string.usb_category_documents
        MediaType.AUDIO -> R.string.usb_category_audio
        MediaType.MESSENGER_MEDIA -> R.string.usb_category_messenger_media
    }
}

/**
 * Used by both the byte and the date formatters.
 */
private val PT_BR: Locale = Locale.forLanguageTag("pt-BR")
