package com.brivarix.app.remote

import kotlinx.serialization.json.Json

/**
 * Extra fields in server responses are skipped instead of failing decoding.
 */
internal val remoteJson = Json { ignoreUnknownKeys = true }

private const val CONNECT_TIMEOUT_MS = 15_000
private const val READ_TIMEOUT_MS = 30_000

/**
 * Indica se o erro aponta uma rota ausente no servidor: a mensagem menciona
 * `404` ou `rest_no_route`.
 */
fun RemoteApiException.isRouteMissing(): Boolean =
    message?.contains("404") == true || message?.contains("rest_no_route") == true
