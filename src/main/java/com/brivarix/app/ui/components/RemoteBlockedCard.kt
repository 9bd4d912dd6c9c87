package com.brivarix.app.ui.components

import androidx.compose.runtime.Composable

/**
 * Card de bloqueio exibido quando o lado remoto é incompatível.
 * Declaração direta, sem CTA.
 */
@Composable
fun RemoteBlockedCard() {
    // Only content is passed; other card parameters keep their defaults.
    BrivaRixCard(
        content = RemoteBlockedCardContent.blockedNotice,
    )
}
