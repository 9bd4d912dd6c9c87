package com.brivarix.app.remote

/**
 * An empty list means night upload is allowed.
 */
fun nightUploadBlockReasons(state: NightUploadSnapshot): List<String> = buildList {
    if (!state.withinWindow) add("outside_window")
    if (!state.charging) add("not_charging")
    if (!state.wifi) add("not_wifi")
    if (!state.internetValidated) add("internet_not_validated")
    // An unknown screen state blocks, just like an interactive screen.
    if (state.requiresScreenOff && state.screenInteractive != false) add("screen_interactive")
}
