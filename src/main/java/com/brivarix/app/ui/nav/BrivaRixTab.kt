/*
 * Lists the app's tabs in order, each with its label string resource.
 */
package com.brivarix.app.ui.nav

import com.brivarix.app.R

enum class BrivaRixTab(val labelRes: Int) {
    HOME(R.string.tab_home),
    ACTIVITY(R.string.tab_activity),
    RESTORE(R.string.tab_restore),
    SETTINGS(R.string.tab_settings)
}
