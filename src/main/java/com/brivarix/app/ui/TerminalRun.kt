/*
 * Reports whether a run state is terminal by delegating to isTerminalRunState.
 */
package com.brivarix.app.ui

import com.brivarix.app.core.model.RunState

private suspend fun terminalRun(state: RunState) = isTerminalRunState(state)
