package com.brivarix.app.remote

// Why the root-folder gate refused to let a run proceed.
enum class RootFolderBlockReason { NO_FRESH_PING, CAPABILITY_ABSENT, ROOT_FOLDER_MISMATCH }
