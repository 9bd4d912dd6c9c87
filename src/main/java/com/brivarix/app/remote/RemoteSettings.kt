package com.brivarix.app.remote

/** Snapshot of the persisted remote-access settings. */
data class RemoteSettings(
    val enabled: Boolean = false,
    val enrollment: EnrollmentState = EnrollmentState.NOT_ATTEMPTED,
    val enrollmentMigrated: Boolean = false,
    val remoteSchedulingMigrated: Boolean = false,
    /** 0 = sin valor visto aún. */
    val remoteSchedulingVersion: Int = 0,
    /** Última política de borrado cacheada. null = aún no cacheada. */
    val cachedDeletionPolicy: String? = null,
    /** Revisión con la que se cacheó cachedDeletionPolicy. */
    val cachedPolicyRevision: Long = 0L,
    /** Revisión de reintento ya aplicada. */
    val lastAppliedRetryRevision: Long = 0L,
    /** Conmutadores de media cacheados. null = aún no cacheado. */
    val cachedBackupPhotos: Boolean? = null,
    val cachedBackupVideos: Boolean? = null,
    /** Revisión con la que se cacheó la política de media. */
    val cachedMediaRevision: Long? = null,
    // Categorías adicionales: mismo patrón que photos/videos.
    val cachedBackupDocuments: Boolean? = null,
    val cachedBackupAudio: Boolean? = null,
    val cachedBackupMessengerMedia: Boolean? = null,
    /** Fecha local del último lote nocturno. */
    val lastNightlyBatchLocalDate: String? = null,
    /** Último reconcile en ms. 0 = nunca. */
    val lastReconcileAtMs: Long = 0L,
    /** Revisión de recuperación del worker ya aplicada. */
    val lastAppliedWorkerRecoveryRevision: Long = 0L,
    val lastWatchdogRecoveryAtSeconds: Long = 0L,
    val watchdogRecoveryCount: Long = 0L,
)
