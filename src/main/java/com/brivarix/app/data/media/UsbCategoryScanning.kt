package com.brivarix.app.data.media

import com.brivarix.app.core.model.MediaCandidate
import com.brivarix.app.core.model.UsbCategorySelection

/**
 * Orquestra os scanners de mídia respeitando as categorias selecionadas pelo usuário.
 *
 * Cada parâmetro é uma função lambda (`() -> List<MediaCandidate>`) ao invés da classe
 * concreta. Categorias desmarcadas não invocam o scanner.
 */
fun scanEnabledUsbCategories(
    selection: UsbCategorySelection,
    scanPhotos: () -> List<MediaCandidate>,
    scanVideos: () -> List<MediaCandidate>,
    scanDocuments: () -> List<MediaCandidate>,
    scanAudio: () -> List<MediaCandidate>,
    scanMessengerMedia: () -> List<MediaCandidate>,
): List<MediaCandidate> = buildList {
    if (selection.photos) addAll(safeScan(scanPhotos))
    if (selection.videos) addAll(safeScan(scanVideos))
    if (selection.documents) addAll(safeScan(scanDocuments))
    if (selection.audio) addAll(safeScan(scanAudio))
    if (selection.messengerMedia) addAll(safeScan(scanMessengerMedia))
}

/**
 * Uma exceção no scanner vira lista vazia em vez de abortar as demais categorias.
 */
private fun safeScan(scanner: () -> List<MediaCandidate>): List<MediaCandidate> =
    try {
        scanner()
    } catch (e: Exception) {
        emptyList()
    }
