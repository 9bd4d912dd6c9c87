/*
 * String tags that name the kinds of journal records.
 */
package com.brivarix.app.data.index.schema

/** Типы записей журнала. */
object JournalOp {
    const val RUN_START = "run_start"
    const val ADD = "add"
    const val ALIAS = "alias"
    const val FAIL = "fail"
    const val RUN_END = "run_end"
}
