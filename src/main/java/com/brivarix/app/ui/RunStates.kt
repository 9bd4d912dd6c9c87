package com.brivarix.app.ui

import com.brivarix.app.core.model.RunState

/** No job is running: the initial Idle state or a finished, cancelled or failed run. */
fun isTerminalRunState(state: RunState): Boolean =
    state is RunState.Idle || state is RunState.Finished || state is RunState.Cancelled || state is RunState.Failed

/** A job is running (Cancelling included). */
fun isActiveRunState(state: RunState): Boolean = !isTerminalRunState(state)
