package com.brivarix.app.ui.theme

import androidx.compose.ui.graphics.Color

// The same colours under the lower-case names some callers use.
val brivaRixAcid: Color get() = BrivaRixAcid
val brivaRixTextSecondary: Color get() = BrivaRixTextSecondary
val brivaRixGreen: Color get() = BrivaRixGreen
val brivaRixAmber: Color get() = BrivaRixAmber
val brivaRixRed: Color get() = BrivaRixRed
val brivaRixCyan: Color get() = BrivaRixCyan

/** Errors and danger: the red. */
val brivaRixDanger: Color get() = BrivaRixRed
