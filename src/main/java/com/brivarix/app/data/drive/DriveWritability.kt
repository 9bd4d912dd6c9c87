package com.brivarix.app.data.drive

import android.os.Environment
import com.brivarix.app.core.model.DriveRef
import com.brivarix.app.core.util.WriteProbe

// Gate de escrita no volume montado: permissão de acesso a todos os arquivos e sonda real.
object DriveWritability {
    fun check(ref: DriveRef): WritabilityResult {
        if (!Environment.isExternalStorageManager()) {
            return WritabilityResult.Denied("Acesso a todos os arquivos não concedido")
        }
        if (!ref.mountPath.exists() || !ref.mountPath.isDirectory) {
            return WritabilityResult.Denied("Volume não está montado em ${ref.mountPath}")
        }
        // A permissão precisa cobrir o próprio volume.
        if (!Environment.isExternalStorageManager(ref.mountPath)) {
            return WritabilityResult.Denied("Acesso a todos os arquivos não cobre ${ref.mountPath}")
        }
        // The probe may create the CHUPA CABRA directory on the volume, so this check can write
        // even when it then fails.
        if (!WriteProbe.canWrite(ref.mountPath)) {
            return WritabilityResult.Denied("Sonda de escrita falhou em ${ref.mountPath}")
        }
        return WritabilityResult.Writable
    }
}
