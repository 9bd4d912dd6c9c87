@file:JvmName("MountPreflightKt")

package com.brivarix.app.service

/** Tenta `fetch` até `attempts` vezes, aguardando `delayMs` via `delay` entre as tentativas;
 *  devolve o primeiro valor não nulo, ou null. */
suspend fun <T : Any> retryUntilFound(
    attempts: Int,
    delayMs: Long,
    delay: suspend (Long) -> Unit,
    fetch: suspend () -> T?,
): T? {
    repeat(attempts) { i ->
        val value = fetch()
        if (value != null) return value
        // No delay after the last try: attempts=3, delayMs=500 waits at most 1000 ms. attempts <=
        // 0 returns null without fetching.
        if (i < attempts - 1) delay(delayMs)
    }
    return null
}
