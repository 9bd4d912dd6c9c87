/*
 * Builds the activity tab as one lazy column: the current process status, a cancel button when the
 * decided state allows it, and then content chosen by the history load result (loading, failure or
 * the history itself). On success, historyContent appends a totals summary, a seven-day donut by
 * media category, up to RECENT_EXECUTIONS_LIMIT execution cards and one card per known drive. Each
 * drive card is paired with a connected volume by driveId. The donut computes one arc per category
 * in proportion to its count, and a legend of pluralized rows sits beneath it. The filled and
 * empty donuts share DONUT_SIZE and DONUT_STROKE, so both states have the same footprint.
 */
package com.brivarix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.unit.dp

import com.brivarix.app.R
import com.brivarix.app.core.model.MediaType
import com.brivarix.app.core.model.RunState
import com.brivarix.app.data.drive.DriveMarkerResult
import com.brivarix.app.data.history.UsbActivityCategoryStat
import com.brivarix.app.data.history.UsbActivitySevenDaySummary
import com.brivarix.app.data.history.UsbDriveHistoryV1
import com.brivarix.app.data.history.UsbExecutionRecordV1
import com.brivarix.app.data.history.UsbExecutionStatus
import com.brivarix.app.data.history.UsbHistoryV1
import com.brivarix.app.data.history.aggregateUsbActivitySevenDays
import com.brivarix.app.data.history.summarizeUsbHistory
import com.brivarix.app.ui.CancelBackupButtonState
import com.brivarix.app.ui.VolumeUiState
import com.brivarix.app.ui.colorForCategory
import com.brivarix.app.ui.decideCancelBackupButtonState
import com.brivarix.app.ui.formatBytesHuman
import com.brivarix.app.ui.formatDateTimePtBr
import com.brivarix.app.ui.components.CancelBackupButton
import com.brivarix.app.ui.components.BrivaRixCard
import com.brivarix.app.ui.components.ResponsiveTabContent
import com.brivarix.app.ui.components.UsbProcessStatusBar
import com.brivarix.app.ui.components.tabContentWidth
import com.brivarix.app.ui.theme.BrivaRixGreen
import com.brivarix.app.ui.theme.BrivaRixLine
import com.brivarix.app.ui.theme.BrivaRixRed
import com.brivarix.app.ui.theme.BrivaRixTextPrimary
import com.brivarix.app.ui.theme.BrivaRixTextSecondary

import java.time.Instant
import java.time.ZoneId

/**
 * Cap on the number of execution cards in the recent list; a history with 25 executions shows 10.
 */
private const val RECENT_EXECUTIONS_LIMIT = 10

/**
 * Tab "Atividade": processo atual, botao de cancelar quando aplicavel e, a partir de [result],
 * resumo, rosca dos ultimos 7 dias, execucoes recentes e drives conhecidos.
 */
@Composable
fun ActivityTabScreen(
    jobState: RunState,
    result: Result<UsbHistoryV1>?,
    volumes: List<VolumeUiState>,
    canCancel: Boolean,
    onCancelBackup: () -> Unit,
) {
    // All sections live in one LazyColumn, so each call to item or items becomes a separate row
    // with 12dp between neighbours.
    ResponsiveTabContent {
        LazyColumn(
            modifier = Modifier.tabContentWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { SectionTitle(stringResource(R.string.tab_activity)) }
            item { UsbProcessStatusBar(jobState) }

            // When the decision is HIDDEN, no item is added at all, so no empty row and no extra
            // 12dp gap appear in the column.
            val cancelState = decideCancelBackupButtonState(jobState, canCancel)
            if (cancelState != CancelBackupButtonState.HIDDEN) {
                item { CancelBackupButton(cancelState, onCancelBackup) }
            }

            when {
                // The null check comes first so that the later branches can read result as
                // non-null; a null result means loading, not failure.
                result == null -> item { InfoCard(stringResource(R.string.activity_loading)) }
                // Only the success branch reaches getOrThrow, so the exception it would throw on
                // failure cannot occur here.
                result.isFailure -> item { InfoCard(stringResource(R.string.activity_load_failed)) }
                else -> historyContent(result.getOrThrow(), volumes)
            }
        }
    }
}

/**
 * Extension on LazyListScope so that it adds rows directly to the caller's column instead of
 * nesting a second scrolling list.
 */
private fun LazyListScope.historyContent(history: UsbHistoryV1, volumes: List<VolumeUiState>) {
    // When there are neither executions nor drives, the single empty-state card replaces every
    // other section, including the summary and donut.
    if (history.executions.isEmpty() && history.drives.isEmpty()) {
        item { InfoCard(stringResource(R.string.activity_chart_empty)) }
        return
    }

    // The summary and donut are shown even when executions is empty but drives is not, so the
    // donut then falls into its own empty state.
    item { SummaryCard(history) }

    item { DonutCard(executions = history.executions) }

    // The recent-executions header is always emitted here; its body is either an info card or up
    // to ten execution cards.
    item { SectionTitle(stringResource(R.string.activity_recent_title)) }
    if (history.executions.isEmpty()) {
        item { InfoCard(stringResource(R.string.activity_no_executions)) }
    } else {
        // Limitado as RECENT_EXECUTIONS_LIMIT primeiras execucoes do historico.
        items(items = history.executions.take(RECENT_EXECUTIONS_LIMIT)) { execution ->
            ExecutionCard(execution)
        }
    }

    // The "no connected drives" card is independent of the known-drives list, so both it and the
    // drive cards can appear together.
    item { SectionTitle(stringResource(R.string.activity_known_drives_title)) }
    if (volumes.isEmpty()) {
        item { InfoCard(stringResource(R.string.activity_no_connected_drives)) }
    }
    if (history.drives.isEmpty()) {
        item { InfoCard(stringResource(R.string.activity_no_known_drives)) }
    } else {
        // Drives are listed with the newest lastSeenAt first. For each one, the first volume whose
        // marker is Found with the same driveId counts as connected. A volume whose marker is
        // anything other than Found never matches.
        items(items = history.drives.sortedByDescending { it.lastSeenAt }) { drive ->
            val stateForDrive = volumes.firstOrNull { (it.markerResult as? DriveMarkerResult.Found)?.marker?.driveId == drive.driveId }
            DriveHistoryCard(drive, stateForDrive)
        }
    }
}

/**
 * Resumo compacto no topo com os totais all-time do historico: drives conhecidos, execucoes,
 * arquivos copiados e bytes gravados.
 */
@Composable
private fun SummaryCard(history: UsbHistoryV1) {
    // Totals are recomputed from the whole history on each composition of this card, with no
    // remember.
    val summary = summarizeUsbHistory(history)

    // The four text lines follow a fixed order: drives, executions, files copied, then bytes
    // written, shown in human-readable units.
    BrivaRixCard {
        Text(stringResource(R.string.activity_summary_title), style = MaterialTheme.typography.titleMedium)
        Text(
            stringResource(R.string.activity_summary_drives, summary.knownDrives),
            color = BrivaRixTextSecondary,
        )
        Text(
            stringResource(R.string.activity_summary_executions, summary.totalExecutions),
            color = BrivaRixTextSecondary,
        )
        Text(
            stringResource(R.string.activity_summary_files_copied_alltime, summary.filesCopiedAllTime),
            color = BrivaRixTextSecondary,
        )
        Text(
            stringResource(R.string.activity_summary_bytes_written_alltime, formatBytesHuman(summary.bytesWrittenAllTime)),
            color = BrivaRixTextSecondary,
        )
    }
}

/**
 * Grafico de rosca (donut) da atividade dos ultimos 7 dias, agrupada por categoria de midia,
 * calculado a partir das execucoes do historico.
 */
@Composable
private fun DonutCard(executions: List<UsbExecutionRecordV1>) {
    // The zone is captured once for the lifetime of this composable, so a device time-zone change
    // is not picked up until it leaves composition.
    val zoneId = remember { ZoneId.systemDefault() }
    // Keyed only on executions: Instant.now() is read when the list changes, so the seven-day
    // window is not moved forward while the same list stays on screen.
    val summary = remember(executions) {
        aggregateUsbActivitySevenDays(executions, Instant.now(), zoneId)
    }
    BrivaRixCard {
        Text(stringResource(R.string.activity_chart_title), style = MaterialTheme.typography.titleMedium)
        // Checking total here also keeps Donut from dividing by zero when it computes its sweeps.
        if (summary.total == 0) {
            // Estado vazio: so a rosca neutra + nota, sem legenda.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                EmptyDonut()
                Text(
                    stringResource(R.string.activity_donut_empty),
                    modifier = Modifier.weight(1f),
                    color = BrivaRixTextSecondary,
                )
            }
        } else {
            // Legenda empilhada embaixo da rosca, em largura total.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Donut(summary = summary)
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Every category in perCategory gets a legend row, including categories with a
                    // zero count, which LegendRow greys out.
                    summary.perCategory.forEach { stat -> LegendRow(stat = stat) }
                }
            }
        }
    }
}

/** Diametro da rosca (donut), com o total no centro. */
private val DONUT_SIZE = 136.dp
/**
 * Ring thickness; the arc path is inset by half of it on each side, so the 22dp stroke stays
 * inside the 136dp box.
 */
private val DONUT_STROKE = 22.dp
/**
 * Vertical offset of the shadow ring. With a 136dp box the ring's outer edge reaches 136dp, so the
 * shadow's lower edge extends 5dp below the box.
 */
private val DONUT_DEPTH = 5.dp

/**
 * Rosca com um arco por categoria, sobre uma sombra do anel deslocada pra baixo em
 * [DONUT_DEPTH], e o total no centro.
 */
@Composable
private fun Donut(summary: UsbActivitySevenDaySummary) {
    // The Box centres the canvas and the total text on top of each other; the text is drawn above
    // the arcs because it is declared after the Canvas.
    Box(
        modifier = Modifier.size(DONUT_SIZE),
        contentAlignment = Alignment.Center,
    ) {
        // The draw lambda is remembered per summary, so recompositions with the same summary reuse
        // it instead of allocating a new one.
        val donutDrawStable: DrawScope.() -> Unit = remember(summary) {
            {
                val strokePx = DONUT_STROKE.toPx()
                val depthPx = DONUT_DEPTH.toPx()
                // Worked example: for a 136dp square with a 22dp stroke, the diameter is 114dp and
                // the origin is (11dp, 11dp), so the stroke's outer edge touches the box edges.
                val diameter = size.minDimension - strokePx
                val orig = Offset((size.width - diameter) / 2f, (size.height - diameter) / 2f)
                val arcSize = Size(diameter, diameter)
                // A Butt cap ends each arc exactly at its angle, so adjacent categories meet
                // without the overlap that round caps would add.
                val stroke = Stroke(width = strokePx, cap = StrokeCap.Butt)
                // Sombra sob o anel: mesmo arco, deslocado pra baixo.
                drawArc(
                    color = BrivaRixLine,
                    startAngle = -90f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = orig + Offset(0f, depthPx),
                    size = arcSize,
                    style = stroke,
                )
                // -90 degrees is twelve o'clock; Compose angles grow clockwise, so categories are
                // laid out clockwise from the top.
                var start = -90f
                // Categories with a zero count are skipped and do not advance start, so no
                // zero-width seams appear between arcs.
                summary.perCategory.forEach { stat ->
                    if (stat.count > 0) {
                        // Sweep is proportional to the share of the total; for example, 3 of 12
                        // gives 360 * 3 / 12 = 90 degrees. When total equals the sum of the
                        // counts, the last arc ends back at -90.
                        val sweep = 360f * stat.count / summary.total
                        drawArc(
                            color = colorForCategory(stat.category),
                            startAngle = start,
                            sweepAngle = sweep,
                            useCenter = false,
                            topLeft = orig,
                            size = arcSize,
                            style = stroke,
                        )
                        // Advancing start by each sweep places the next category immediately after
                        // the previous one.
                        start += sweep
                    }
                }
            }
        }
        // The remembered lambda is passed as the onDraw block, and its size values are read from
        // this canvas's DrawScope on each draw.
        Canvas(modifier = Modifier.fillMaxWidth().size(DONUT_SIZE), donutDrawStable)
        // Total no centro da rosca.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // The total is the same value used as the divisor for the arc sweeps above.
            Text(
                summary.total.toString(),
                style = MaterialTheme.typography.headlineMedium,
                color = BrivaRixTextPrimary,
            )
            Text(
                stringResource(R.string.activity_donut_total_label),
                style = MaterialTheme.typography.labelSmall,
                color = BrivaRixTextSecondary,
            )
        }
    }
}

/** Rosca neutra para o estado sem backup, com a mesma silhueta (DONUT_SIZE/DONUT_STROKE). */
@Composable
private fun EmptyDonut() {
    // Remembered without a key because the lambda depends on nothing but constants and the
    // DrawScope size read at draw time.
    val leaf: DrawScope.() -> Unit = remember {
        {
            val strokePx = DONUT_STROKE.toPx()
            val diameter = size.minDimension - strokePx
            val orig = Offset((size.width - diameter) / 2f, (size.height - diameter) / 2f)
            // A full 360-degree sweep makes the start angle irrelevant. Unlike Donut, the stroke
            // here uses the default cap and has no shadow offset.
            drawArc(
                color = BrivaRixLine,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = orig,
                size = Size(diameter, diameter),
                style = Stroke(width = strokePx),
            )
        }
    }
    Canvas(Modifier.size(DONUT_SIZE), leaf)
}

/**
 * One legend line pairs a 10dp dot, in the same category colour as its arc, with a pluralized
 * count label.
 */
@Composable
private fun LegendRow(stat: UsbActivityCategoryStat) {
    // The label takes the remaining width through weight(1f), so long translations wrap inside the
    // row instead of pushing the dot out.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            modifier = Modifier
                .size(10.dp)
                .background(colorForCategory(stat.category), CircleShape),
        )
        // String pluralizada por categoria e contagem.
        Text(
            pluralStringResource(pluralsResFor(stat.category), stat.count, stat.count),
            modifier = Modifier.weight(1f),
            // Cor por contagem; tnum mantem os numeros alinhados.
            color = if (stat.count > 0) BrivaRixTextPrimary else BrivaRixTextSecondary,
            style = MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = "tnum"),
        )
    }
}

/** Plural de cada categoria de midia. */
private fun pluralsResFor(category: MediaType): Int =
    when (category) {
        // This when has no else branch, so adding a MediaType value fails to compile until a
        // plurals resource is mapped here.
        MediaType.PHOTO -> R.plurals.activity_donut_photos
        MediaType.VIDEO -> R.plurals.activity_donut_videos
        MediaType.DOCUMENT -> R.plurals.activity_donut_documents
        MediaType.AUDIO -> R.plurals.activity_donut_audio
        MediaType.MESSENGER_MEDIA -> R.plurals.activity_donut_messenger_media
    }

/**
 * One card per execution shows the drive label with a colour-coded status, the finish time and the
 * copied, aliased and failed counts.
 */
@Composable
private fun ExecutionCard(execution: UsbExecutionRecordV1) {
    // Status is mapped to a colour and a label as a pair; as with pluralsResFor, a new
    // UsbExecutionStatus value must be added here to compile.
    val (statusColor, statusLabel) =
        when (execution.status) {
            UsbExecutionStatus.FINISHED -> BrivaRixGreen to stringResource(R.string.activity_state_finished_title)
            UsbExecutionStatus.FAILED -> BrivaRixRed to stringResource(R.string.activity_state_failed_title)
            UsbExecutionStatus.CANCELLED -> BrivaRixTextSecondary to stringResource(R.string.activity_state_cancelled_title)
        }

    BrivaRixCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // SpaceBetween pushes the status label to the right edge, opposite the drive label.
            Text(execution.driveLabel, style = MaterialTheme.typography.titleMedium)
            Text(statusLabel, style = MaterialTheme.typography.labelLarge, color = statusColor)
        }
        Text(
            formatDateTimePtBr(execution.finishedAt),
            style = MaterialTheme.typography.bodySmall,
            color = BrivaRixTextSecondary,
        )
        // The three counts are passed in the order copied, aliased, failed, which the format
        // string's placeholders must follow.
        Text(
            stringResource(R.string.activity_recent_summary, execution.copied, execution.aliased, execution.failed),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * connectedState is the matched volume from historyContent; null means no connected volume carries
 * this drive's Found marker.
 */
@Composable
private fun DriveHistoryCard(drive: UsbDriveHistoryV1, connectedState: VolumeUiState?) {
    BrivaRixCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(drive.label, style = MaterialTheme.typography.titleMedium)
            val connectedLabel =
                if (connectedState != null) {
                    stringResource(R.string.activity_drive_connected)
                } else {
                    stringResource(R.string.activity_drive_disconnected)
                }
            Text(
                connectedLabel,
                style = MaterialTheme.typography.labelLarge,
                color = if (connectedState != null) BrivaRixGreen else BrivaRixTextSecondary,
            )
        }
        // Aliases appear only when there is at least one, joined with a comma and a space.
        if (drive.aliases.isNotEmpty()) {
            Text(
                stringResource(R.string.activity_drive_aliases, drive.aliases.joinToString(", ")),
                style = MaterialTheme.typography.bodySmall,
                color = BrivaRixTextSecondary,
            )
        }
        // Protected files and bytes come from the stored history, not from the live volume.
        Text(
            stringResource(
                R.string.activity_drive_protected,
                drive.protectedFiles,
                formatBytesHuman(drive.protectedBytes),
            ),
            color = BrivaRixTextSecondary,
        )
        // A missing lastBackupAt shows the "never backed up" text, while a missing firstBackupAt
        // simply omits its line.
        if (drive.lastBackupAt != null) {
            Text(
                stringResource(R.string.activity_drive_last_backup, formatDateTimePtBr(drive.lastBackupAt)),
                color = BrivaRixTextSecondary,
            )
        } else {
            Text(stringResource(R.string.activity_drive_never_backed_up), color = BrivaRixTextSecondary)
        }
        if (drive.firstBackupAt != null) {
            Text(
                stringResource(R.string.activity_drive_first_backup, formatDateTimePtBr(drive.firstBackupAt)),
                color = BrivaRixTextSecondary,
            )
        }
        // lastSeenAt is always shown; it is also the key that orders the drive cards.
        Text(
            stringResource(R.string.activity_drive_last_seen, formatDateTimePtBr(drive.lastSeenAt)),
            color = BrivaRixTextSecondary,
        )
        // Espaço livre: do volume conectado, se houver; senao, a ultima leitura salva no
        // historico (lastKnownFreeBytes).
        val freeBytes = connectedState?.ref?.freeBytes ?: drive.lastKnownFreeBytes
        // The free-space line is dropped only when both the live value and the stored value are
        // null. A connected volume with no freeBytes still falls back to the stored reading.
        if (freeBytes != null) {
            Text(
                stringResource(R.string.home_free_space, formatBytesHuman(freeBytes)),
                color = BrivaRixTextSecondary,
            )
        }
    }
}

/**
 * Internal visibility lets other files in this module reuse this header style; the 4dp top padding
 * adds to the column's 12dp spacing.
 */
@Composable
internal fun SectionTitle(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 4.dp),
    )
}

/**
 * A card with one secondary-coloured text, used for the loading, failure and empty states.
 */
@Composable
internal fun InfoCard(text: String) {
    BrivaRixCard { Text(text, color = BrivaRixTextSecondary) }
}

/**
 * A card with a title tinted by color, followed by a secondary text line only when result is not
 * null.
 */
@Composable
private fun ResultState(
    color: Color,
    title: String,
    result: String?,
) {
    BrivaRixCard {
        Text(title, style = MaterialTheme.typography.titleLarge, color = color)
        if (result != null) Text(result, color = BrivaRixTextSecondary)
    }
}
