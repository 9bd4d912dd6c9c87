package com.brivarix.app.remote

private const val UPLOAD_CONCURRENCY = 4
private const val BATCH_WINDOW = 50
private const val COMPLETE_WINDOW = 10
