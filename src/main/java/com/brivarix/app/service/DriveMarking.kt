package com.brivarix.app.service

import android.os.Build
import com.brivarix.app.AppGraph
import com.brivarix.app.core.model.DeviceIdentity
import com.brivarix.app.core.model.DriveRef
import com.brivarix.app.core.model.FolderSelection
import com.brivarix.app.core.model.SelectionMode
import com.brivarix.app.core.model.UsbCategoryResolver
import com.brivarix.app.core.model.UsbCategorySelection
import com.brivarix.app.core.util.FsNames
import com.brivarix.app.data.drive.DriveMarker
import com.brivarix.app.data.drive.DriveMarkerResult
import com.brivarix.app.data.drive.DriveWritability
import com.brivarix.app.data.drive.FileDriveFs
import com.brivarix.app.data.drive.WritabilityResult
import com.brivarix.app.data.index.ConfigMirror
import com.brivarix.app.data.index.schema.ConfigMode
import com.brivarix.app.data.index.schema.CreatedByV1
import com.brivarix.app.data.index.schema.DeviceConfigV1
import com.brivarix.app.data.index.schema.DriveDeviceV1
import com.brivarix.app.data.index.schema.DriveMarkerV1
import com.brivarix.app.data.index.schema.UsbCategoriesV1
import com.brivarix.app.data.index.schema.toUsbCategories
import com.brivarix.app.data.settings.AppSettings
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.flow.first

/**
 * Marcação de drive conduzida pelo app: confirmada a gravabilidade do volume,
 * cria/complementa o marker sem zerar uma marca existente, espelha a config do
 * device e registra o drive no registro local.
 */
internal suspend fun markDrive(appGraph: AppGraph, ref: DriveRef): MarkDriveResult {
    val writability = DriveWritability.check(ref)
    // Any result other than Writable denies; the generic message covers results that are not
    // Denied.
    if (writability !is WritabilityResult.Writable) {
        return MarkDriveResult.Denied(
            (writability as? WritabilityResult.Denied)?.reason ?: "Não foi possível gravar no drive",
        )
    }
    val fs = FileDriveFs(ref.mountPath)
    val result = DriveMarker.loadResult(fs)
    // Saving over an unreadable marker would replace whatever it held, so only a missing marker
    // leads to creating a new one.
    if (result is DriveMarkerResult.Corrupt) {
        return MarkDriveResult.Denied(
            "Marca do drive ilegível — não é seguro remarcar por cima",
        )
    }
    val existing = (result as? DriveMarkerResult.Found)?.marker
    val deviceId = appGraph.settingsStore.ensureDeviceId()
    val settings = appGraph.settingsStore.settings.first()
    val deviceName = FsNames.sanitizeDeviceName(
        settings.deviceNameOverride ?: "${Build.MANUFACTURER} ${Build.MODEL}",
    )
    // Re-marking keeps the drive's existing driveId; a new UUID is generated only when no marker
    // was found.
    val driveId = existing?.driveId ?: UUID.randomUUID().toString()
    val now = OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    val prevDevice = existing?.devices?.firstOrNull { it.deviceId == deviceId }
    // The folder name already recorded for this device wins over one derived from the current
    // name, so a renamed device keeps writing to the same folder.
    val folderName = prevDevice?.folderName ?: DeviceIdentity(deviceId, deviceName).folderName
    // Starting from the existing marker preserves its label, createdAt and other devices' entries;
    // only an unmarked drive gets a new base.
    val base = existing ?: DriveMarkerV1(
        driveId = driveId,
        label = ref.label,
        createdAt = now,
        createdBy = CreatedByV1(version = "1.0.0"),
    )
    val device = DriveDeviceV1(
        deviceId = deviceId,
        deviceName = deviceName,
        folderName = folderName,
        firstSeenAt = prevDevice?.firstSeenAt ?: now,
        lastSyncAt = prevDevice?.lastSyncAt ?: now,
    )
    // The marker is written before the mirror and the registry, so a failed save leaves the drive
    // unregistered.
    DriveMarker.save(fs, DriveMarker.withDevice(base, device))
    // O espelho de config só é gravado quando a seleção de pastas já foi configurada.
    if (settings.folderSelection.mode != SelectionMode.UNCONFIGURED) {
        ConfigMirror.save(
            fs,
            DeviceConfigV1(
                deviceId = deviceId,
                deviceName = deviceName,
                folderName = folderName,
                model = Build.MODEL,
                androidSdk = Build.VERSION.SDK_INT,
                mode = configModeOf(settings),
                selectedFolders = settings.folderSelection.folders,
                updatedAt = now,
                categories = usbCategoriesOf(settings),
            ),
        )
    }
    // Reached only after every write succeeded.
    appGraph.driveRegistry.remember(driveId, ref.label, ref.volumeUuid)
    return MarkDriveResult.Marked
}

/**
 * Atualiza o espelho do device neste drive depois que o usuário mudou as pastas
 * a sincronizar, sem re-marcar o drive. Só toca no espelho quando o device já
 * está marcado aqui — marcar é decisão explícita, não efeito colateral de mudar
 * pastas. Retorna se espelhou de fato (drive sem marca, device ainda não marcado
 * ou seleção não configurada → false).
 */
internal suspend fun AppGraph.mirrorFolderSelectionToDrive(ref: DriveRef): Boolean {
    val fs = FileDriveFs(ref.mountPath)
    val existing = DriveMarker.load(fs) ?: return false
    val deviceId = settingsStore.ensureDeviceId()
    val prevDevice = existing.devices.firstOrNull { it.deviceId == deviceId } ?: return false
    val settings = settingsStore.settings.first()
    // Must precede configModeOf, which throws for UNCONFIGURED.
    if (settings.folderSelection.mode == SelectionMode.UNCONFIGURED) return false
    val now = OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    ConfigMirror.save(
        fs,
        DeviceConfigV1(
            deviceId = deviceId,
            deviceName = prevDevice.deviceName,
            folderName = prevDevice.folderName,
            model = Build.MODEL,
            androidSdk = Build.VERSION.SDK_INT,
            mode = configModeOf(settings),
            selectedFolders = settings.folderSelection.folders,
            updatedAt = now,
            categories = usbCategoriesOf(settings),
        ),
    )
    return true
}

/**
 * Adoção "Usar aqui": o usuário confirmou que este device × drive é ele. Lê o
 * espelho de config do device gravado no drive, valida, e adota o deviceId com a
 * seleção de pastas por [SettingsStore.adoptDeviceIdWithFolderSelection].
 * `false` se o espelho sumiu/corrompeu/é inválido, senão o resultado da adoção.
 */
internal suspend fun AppGraph.adoptDeviceFromDrive(ref: DriveRef, device: DriveDeviceV1): Boolean {
    val fs = FileDriveFs(ref.mountPath)
    // runCatching turns any load failure into false instead of propagating it.
    val mirror = runCatching { ConfigMirror.load(fs, device.deviceId) }.getOrNull() ?: return false
    // Any other stored mode, including "UNCONFIGURED", is rejected rather than adopted.
    val mode = when (mirror.mode) {
        ConfigMode.ALL_PHOTOS -> SelectionMode.ALL_PHOTOS
        ConfigMode.SELECTED_FOLDERS -> SelectionMode.SELECTED_FOLDERS
        else -> return false
    }
    val selection = FolderSelection(mode, mirror.selectedFolders)
    if (!selection.isValid()) return false
    val categories = mirror.categories?.let {
        UsbCategorySelection(
            photos = it.photos,
            videos = it.videos,
            documents = it.documents,
            audio = it.audio,
            messengerMedia = it.messengerMedia,
            chosen = true,
        )
    }
    return settingsStore.adoptDeviceIdWithFolderSelection(device.deviceId, selection, categories)
}

private fun configModeOf(settings: AppSettings): String = when (settings.folderSelection.mode) {
    SelectionMode.ALL_PHOTOS -> ConfigMode.ALL_PHOTOS
    SelectionMode.SELECTED_FOLDERS -> ConfigMode.SELECTED_FOLDERS
    // Callers check the mode first; reaching this throws IllegalStateException.
    SelectionMode.UNCONFIGURED -> error("UNCONFIGURED nunca deve ser espelhado no drive")
}

/**
 * Mirrors the selection as resolved by UsbCategoryResolver, not the raw stored setting.
 */
private fun usbCategoriesOf(settings: AppSettings): UsbCategoriesV1 =
    UsbCategoryResolver.resolve(settings.usbCategorySelection).toUsbCategories()

/** [markDrive] in the extension form the UI calls. */
@JvmName("markDriveOn")
internal suspend fun AppGraph.markDrive(ref: DriveRef): MarkDriveResult = markDrive(this, ref)

/** [mirrorFolderSelectionToDrive] in the plain form the UI calls. */
@JvmName("mirrorFolderSelectionToDriveOf")
internal suspend fun mirrorFolderSelectionToDrive(appGraph: AppGraph, ref: DriveRef): Boolean =
    appGraph.mirrorFolderSelectionToDrive(ref)

/** [adoptDeviceFromDrive] in the plain form the UI calls. */
@JvmName("adoptDeviceFromDriveOf")
internal suspend fun adoptDeviceFromDrive(appGraph: AppGraph, ref: DriveRef, device: DriveDeviceV1): Boolean =
    appGraph.adoptDeviceFromDrive(ref, device)

/**
 * After a category edit: where this device's config on the drive lacks a category that
 * [newUsbCategories] adds, starts a backup of that drive so it gets what it lacks. Returns whether
 * one was started (not when nothing was added or the drive is not marked for this device).
 */
internal suspend fun resolveConsistencyGapOnEdit(appGraph: AppGraph, ref: DriveRef, newUsbCategories: UsbCategoriesV1): Boolean {
    val fs = FileDriveFs(ref.mountPath)
    val marker = DriveMarker.load(fs) ?: return false
    val deviceId = appGraph.settingsStore.ensureDeviceId()
    if (marker.devices.none { it.deviceId == deviceId }) return false
    val onDrive = ConfigMirror.load(fs, deviceId)?.categories ?: UsbCategoriesV1()
    val added = (newUsbCategories.photos && !onDrive.photos) ||
        (newUsbCategories.videos && !onDrive.videos) ||
        (newUsbCategories.documents && !onDrive.documents) ||
        (newUsbCategories.audio && !onDrive.audio) ||
        (newUsbCategories.messengerMedia && !onDrive.messengerMedia)
    if (!added) return false
    startBackupFor(appGraph.appContext, ref.volumeUuid, marker.driveId)
    return true
}

/** [resolveConsistencyGapOnEdit] for a selection the settings screen grew, as the resolver resolves it. */
internal suspend fun resolveUsbCategoryGapOnGrow(appGraph: AppGraph, ref: DriveRef, resolvedSelection: UsbCategorySelection): Boolean =
    resolveConsistencyGapOnEdit(appGraph, ref, UsbCategoryResolver.resolve(resolvedSelection).toUsbCategories())
