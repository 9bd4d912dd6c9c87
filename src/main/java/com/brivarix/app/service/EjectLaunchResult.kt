package com.brivarix.app.service

/** Resultado do pedido de ejeção disparado pelo app. */
internal sealed interface EjectLaunchResult {
    /** Pedido de ejeção lançado. */
    data object Launched : EjectLaunchResult

    /** Ejeção indisponível neste aparelho. */
    data object Unavailable : EjectLaunchResult
}
