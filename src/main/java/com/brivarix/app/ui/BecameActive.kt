/*
 * Suspends until jobState emits a state that isActiveRunState accepts, then returns that state.
 */
package com.brivarix.app.ui

import com.brivarix.app.AppGraph
import com.brivarix.app.core.model.RunState
import kotlinx.coroutines.flow.first

private suspend fun becameActive(graph: AppGraph): RunState = graph.jobState.first { isActiveRunState(it) }
