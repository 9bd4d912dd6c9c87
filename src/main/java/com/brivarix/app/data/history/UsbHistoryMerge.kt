package com.brivarix.app.data.history

/** Limite da lista bruta de execuções guardada no histórico. */
const val USB_HISTORY_MAX_EXECUTIONS = 200

/**
 * Aplica UMA execução ao histórico. Função pura — toda a política de merge e
 * idempotência vive aqui, fora do I/O.
 *
 * - A execução é inserida no TOPO de `executions` e a lista trimada a
 *   [USB_HISTORY_MAX_EXECUTIONS].
 * - `aliases`: quando o label do mesmo `driveId` muda, o label prévio entra como alias
 *   (sem repetições) e o novo label sai da lista de aliases.
 * - nunca apaga drives antigos: só o drive da execução é substituído pela versão
 *   atualizada.
 * - `firstBackupAt` é definido UMA vez, na primeira execução concluída, e depois não
 *   muda.
 * - `lastBackupAt` avança SOMENTE em execução CONCLUÍDA; cancelada/falha não o
 *   atualizam.
 * - `lastKnownFreeBytes` recebe [UsbExecutionInput.freeBytesAtRecord]; quando este é
 *   `null`, o valor anterior é mantido.
 * - IDEMPOTÊNCIA POR CHAVE: a chave determinística da execução fica em
 *   `lifetimeTotals.lastAppliedExecutionKey`. Reaplicar a execução cuja chave é a última
 *   aplicada devolve o estado inalterado — sem somar duas vezes. Stores sem
 *   `lifetimeTotals` têm os totais DERIVADOS de `executions` (com a chave da execução mais
 *   recente marcada como aplicada) antes de somar a nova execução — assim a execução que
 *   já estava nos registros brutos não é contada duas vezes.
 */
fun applyUsbExecution(current: UsbHistoryV1, input: UsbExecutionInput): UsbHistoryV1 {
    // The key covers the counters and index totals but not the label, free bytes or per-category
    // counts. Inputs that differ only in those fields count as the same run.
    val inputKey = usbExecutionKey(input)
    val baseTotals = current.lifetimeTotals ?: deriveLifetimeTotalsFromExecutions(current.executions)
    // Only the last applied key is compared. Replaying an older run that is no longer the latest
    // adds it to the totals again.
    if (baseTotals.lastAppliedExecutionKey == inputKey) {
        // Replay: a execução já foi refletida nos totais. Idempotente.
        return if (current.lifetimeTotals == null) current.copy(lifetimeTotals = baseTotals) else current
    }

    val record = UsbExecutionRecordV1(
        driveId = input.driveId,
        driveLabel = input.driveLabel,
        startedAt = input.startedAt,
        finishedAt = input.finishedAt,
        status = input.status,
        copied = input.copied,
        aliased = input.aliased,
        skipped = input.skipped,
        failed = input.failed,
        bytesCopiedThisRun = input.bytesCopiedThisRun,
        totalFilesAfter = input.indexTotalFiles,
        totalBytesAfter = input.indexTotalBytes,
        perCategory = input.perCategory,
    )
    // The list is newest first. With 200 stored, adding one drops the oldest, so the list never
    // exceeds 200.
    val newExecutions = (listOf(record) + current.executions).take(USB_HISTORY_MAX_EXECUTIONS)

    val existing = current.drives.firstOrNull { it.driveId == input.driveId }
    val labelChanged = existing != null && existing.label != input.driveLabel
    // Example: label "A" with aliases ["B"], new label "B". ["B","A"].distinct() filtered against
    // "B" gives ["A"]. A drive seen for the first time starts with no aliases.
    val newAliases = if (existing == null) {
        emptyList()
    } else if (labelChanged) {
        (existing.aliases + existing.label).distinct().filter { it != input.driveLabel }
    } else {
        existing.aliases
    }
    // Runs that did not finish keep the existing value, which is null for a new drive. A finished
    // run only sets it while it is still null.
    val newFirstBackupAt = when {
        input.status != UsbExecutionStatus.FINISHED -> existing?.firstBackupAt
        existing == null -> input.finishedAt
        existing.firstBackupAt != null -> existing.firstBackupAt
        else -> input.finishedAt
    }
    val newLastBackupAt = if (input.status == UsbExecutionStatus.FINISHED) {
        input.finishedAt
    } else {
        existing?.lastBackupAt
    }
    // `null` (sem leitura do destino) preserva o último valor conhecido.
    val newLastKnownFreeBytes = input.freeBytesAtRecord ?: existing?.lastKnownFreeBytes
    // lastSeenAt and the protected totals take this run's values whatever the status, failed or
    // cancelled included.
    val updatedDrive = UsbDriveHistoryV1(
        driveId = input.driveId,
        label = input.driveLabel,
        aliases = newAliases,
        firstBackupAt = newFirstBackupAt,
        lastBackupAt = newLastBackupAt,
        lastSeenAt = input.finishedAt,
        protectedFiles = input.indexTotalFiles,
        protectedBytes = input.indexTotalBytes,
        lastKnownFreeBytes = newLastKnownFreeBytes,
    )
    // The updated drive moves to the end of the list. Other drives keep their order and are never
    // removed.
    val newDrives = current.drives.filter { it.driveId != input.driveId } + updatedDrive

    // executionCount grows for every status, and input.copied and bytes are added regardless of
    // status. The gate passes zeros for failed and cancelled runs.
    val updatedTotals = baseTotals.copy(
        executionCount = baseTotals.executionCount + 1,
        filesCopiedAllTime = baseTotals.filesCopiedAllTime + input.copied,
        bytesWrittenAllTime = baseTotals.bytesWrittenAllTime + input.bytesCopiedThisRun,
        lastAppliedExecutionKey = inputKey,
    )
    return current.copy(executions = newExecutions, drives = newDrives, lifetimeTotals = updatedTotals)
}

/**
 * Chave determinística que identifica uma execução para a idempotência de
 * [applyUsbExecution]. Cobre todos os campos que definem a corrida do ponto de vista da
 * reconciliação.
 */
private fun usbExecutionKey(
    driveId: String,
    startedAt: String,
    finishedAt: String,
    status: UsbExecutionStatus,
    copied: Int,
    aliased: Int,
    skipped: Int,
    failed: Int,
    bytesCopiedThisRun: Long,
    indexTotalFiles: Int,
    indexTotalBytes: Long,
): String = listOf(
    driveId,
    startedAt,
    finishedAt,
    status.name,
    copied,
    aliased,
    skipped,
    failed,
    bytesCopiedThisRun,
    indexTotalFiles,
    indexTotalBytes,
).joinToString("|")

private fun usbExecutionKey(input: UsbExecutionInput): String = usbExecutionKey(
    driveId = input.driveId,
    startedAt = input.startedAt,
    finishedAt = input.finishedAt,
    status = input.status,
    copied = input.copied,
    aliased = input.aliased,
    skipped = input.skipped,
    failed = input.failed,
    bytesCopiedThisRun = input.bytesCopiedThisRun,
    indexTotalFiles = input.indexTotalFiles,
    indexTotalBytes = input.indexTotalBytes,
)

/** Mesma chave, mas derivada de um registro já persistido em `executions`. */
fun executionKeyOf(record: UsbExecutionRecordV1): String = usbExecutionKey(
    driveId = record.driveId,
    startedAt = record.startedAt,
    finishedAt = record.finishedAt,
    status = record.status,
    copied = record.copied,
    aliased = record.aliased,
    skipped = record.skipped,
    failed = record.failed,
    bytesCopiedThisRun = record.bytesCopiedThisRun,
    indexTotalFiles = record.totalFilesAfter,
    indexTotalBytes = record.totalBytesAfter,
)

/**
 * Deriva totais vitalícios a partir da lista bruta de execuções (após o trim de 200, pode
 * já não representar a vida inteira). Usado quando a store ainda não tem
 * `lifetimeTotals`; a partir da primeira [applyUsbExecution], os totais passam a ser
 * incrementais.
 */
fun deriveLifetimeTotalsFromExecutions(executions: List<UsbExecutionRecordV1>): UsbLifetimeTotalsV1 {
    // Long accumulators, so summing many Int counts cannot overflow Int.
    var filesCopiedAllTime = 0L
    var bytesWrittenAllTime = 0L
    for (record in executions) {
        filesCopiedAllTime += record.copied
    }
    for (record in executions) {
        bytesWrittenAllTime += record.bytesCopiedThisRun
    }
    // executions is newest first, so the key marks the most recent run as already applied. An
    // empty list gives a null key, so any first input is counted. executionCount is at most 200
    // here.
    return UsbLifetimeTotalsV1(
        executionCount = executions.size.toLong(),
        filesCopiedAllTime = filesCopiedAllTime,
        bytesWrittenAllTime = bytesWrittenAllTime,
        lastAppliedExecutionKey = executions.firstOrNull()?.let(::executionKeyOf),
    )
}
