package com.brivarix.app.data.history

import com.brivarix.app.core.model.MediaType
import com.brivarix.app.core.model.RunState
import com.brivarix.app.data.index.schema.IndexV1

/**
 * Gate puro que decide se uma execução vira registro no histórico USB, testável fora do
 * Android.
 *
 * Regras:
 *  - [RunState.Finished], [RunState.Failed] e [RunState.Cancelled] mapeiam para o
 *    [UsbExecutionStatus] correspondente; qualquer outro estado não tem execução para
 *    registrar (`Skip`);
 *  - sem manifesto final confirmado ([confirmedIndex] nulo) não há registro (`Skip`);
 *  - contadores, bytes e contagem por categoria só vêm de execuções concluídas;
 *    falha/cancelamento registram zero.
 */
fun resolveUsbHistoryGate(
    result: RunState,
    confirmedIndex: IndexV1?,
    driveId: String,
    driveLabel: String,
    startedAtIso: String,
    finishedAtIso: String,
    freeBytesAtRecord: Long?,
): UsbHistoryGateDecision {
    // Only a Finished state carries counters. Failed and Cancelled pair with null, so every
    // counter, the bytes and perCategory below fall back to zero or null.
    val (status, finished) = when (result) {
        is RunState.Finished -> UsbExecutionStatus.FINISHED to result
        is RunState.Failed -> UsbExecutionStatus.FAILED to null
        RunState.Cancelled -> UsbExecutionStatus.CANCELLED to null
        else -> return UsbHistoryGateDecision.Skip
    }
    // This check runs after the state mapping, so a non-terminal state skips even when an index
    // exists. A terminal run without a confirmed manifest also skips.
    if (confirmedIndex == null) {
        return UsbHistoryGateDecision.Skip
    }
    return UsbHistoryGateDecision.Record(
        UsbExecutionInput(
            driveId = driveId,
            driveLabel = driveLabel,
            startedAt = startedAtIso,
            finishedAt = finishedAtIso,
            status = status,
            copied = finished?.copied ?: 0,
            aliased = finished?.aliased ?: 0,
            skipped = finished?.skipped ?: 0,
            failed = finished?.failed ?: 0,
            bytesCopiedThisRun = finished?.bytes ?: 0L,
            indexTotalFiles = confirmedIndex.counts.files,
            indexTotalBytes = confirmedIndex.counts.bytes,
            freeBytesAtRecord = freeBytesAtRecord,
            perCategory = finished?.perCategoryCopied?.toUsbPerCategoryCounts(),
        ),
    )
}

/**
 * An empty map becomes null rather than all-zero counts. Categories missing from a non-empty map
 * count as zero, and keys outside these five types are dropped.
 */
private fun Map<MediaType, Int>.toUsbPerCategoryCounts(): UsbPerCategoryCountsV1? {
    if (isEmpty()) return null
    return UsbPerCategoryCountsV1(
        photos = this[MediaType.PHOTO] ?: 0,
        videos = this[MediaType.VIDEO] ?: 0,
        documents = this[MediaType.DOCUMENT] ?: 0,
        audio = this[MediaType.AUDIO] ?: 0,
        messengerMedia = this[MediaType.MESSENGER_MEDIA] ?: 0,
    )
}
