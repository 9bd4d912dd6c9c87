/*
 * Sums copied items per category over a window of calendar days in a given zone and returns the
 * summary that feeds an activity chart. A record's finishedAt string is parsed into a local date.
 * Records that copied nothing, fail to parse or fall outside the window are skipped.
 */
package com.brivarix.app.data.history

import com.brivarix.app.core.model.MediaType
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Número de dias civis considerados por [aggregateUsbActivitySevenDays]. */
const val USB_ACTIVITY_WINDOW_DAYS = 7

/**
 * Soma, por categoria, os itens copiados nas execuções terminadas nos últimos
 * [USB_ACTIVITY_WINDOW_DAYS] dias civis em [zone], incluindo o dia de [now].
 */
fun aggregateUsbActivitySevenDays(
    executions: List<UsbExecutionRecordV1>,
    now: Instant,
    zone: ZoneId,
): UsbActivitySevenDaySummary {
    val zdt = now.atZone(zone)
    val endInclusive = zdt.toLocalDate()
    // With 7 days and now on the 10th, the window runs from the 4th through the 10th, both ends
    // inclusive.
    val startInclusive = endInclusive.minusDays((USB_ACTIVITY_WINDOW_DAYS - 1).toLong())

    var photos = 0
    var videos = 0
    var documents = 0
    var audio = 0
    var messenger = 0

    for (exec in executions) {
        if (exec.copied <= 0) continue
        // A timestamp that can't be parsed gives null, so only that record is dropped and the sum
        // goes on.
        val finishedDate = parseFinishedLocalDate(exec.finishedAt, zone) ?: continue
        if (finishedDate.isBefore(startInclusive) || finishedDate.isAfter(endInclusive)) continue
        // With no breakdown, the whole copied count is passed as the single constructor argument.
        val pc = exec.perCategory ?: UsbPerCategoryCountsV1(exec.copied)
        photos += pc.photos
        videos += pc.videos
        documents += pc.documents
        audio += pc.audio
        messenger += pc.messengerMedia
    }

    val perCategory = listOf(
        UsbActivityCategoryStat(MediaType.PHOTO, photos),
        UsbActivityCategoryStat(MediaType.VIDEO, videos),
        UsbActivityCategoryStat(MediaType.DOCUMENT, documents),
        UsbActivityCategoryStat(MediaType.AUDIO, audio),
        UsbActivityCategoryStat(MediaType.MESSENGER_MEDIA, messenger),
    )
    val total = perCategory.sumOf { it.count }
    return UsbActivitySevenDaySummary(total = total, perCategory = perCategory)
}

private fun parseFinishedLocalDate(finishedAtIso: String, zone: ZoneId): LocalDate? {
    return runCatching {
        // The string must carry an offset. The same instant is moved into zone before the date is
        // taken, so a late time can land on another local day.
        val offset = OffsetDateTime.parse(finishedAtIso, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        offset.atZoneSameInstant(zone).toLocalDate()
    }.getOrNull()
}
