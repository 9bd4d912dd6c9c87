package com.brivarix.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * With tabContentWidth, a 900dp-wide box yields 640dp of content and a 360dp one yields 360dp,
 * since width fills up to this cap.
 */
private val TAB_CONTENT_MAX_WIDTH = 640.dp

/**
 * Container layout top-anchored das TABs.
 *
 * Não usa `verticalScroll`; o caller controla o layout via Column/LazyColumn
 * direto. O Box ocupa o espaço disponível e alinha o conteúdo em TopCenter.
 *
 * A largura máxima de leitura é tratada separadamente por [tabContentWidth].
 *
 * @param modifier aplicado ao Box wrapper, acrescido de `fillMaxSize()`
 * @param content calcula dentro de BoxScope; o caller decide se usa Column,
 *   LazyColumn ou outro composable.
 */
@Composable
fun ResponsiveTabContent(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The caller's modifier comes first, so its padding or size limits apply before fillMaxSize
    // takes what remains.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Content narrower than the box, such as a tabContentWidth column, is centered
        // horizontally.
        content()
    }
}

/**
 * Limita a largura de leitura de colunas textuais sem alterar a altura.
 */
fun Modifier.tabContentWidth(): Modifier =
    widthIn(max = TAB_CONTENT_MAX_WIDTH).fillMaxWidth()
