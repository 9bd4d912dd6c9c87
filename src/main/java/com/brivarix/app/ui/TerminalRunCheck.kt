/*
 * Returns isTerminalRunState's answer for the given run state as a Boolean.
 */
package com.brivarix.app.ui

import com.brivarix.app.core.model.RunState

private suspend fun terminalRunCheck(state: RunState): Boolean = isTerminalRunState(state)
