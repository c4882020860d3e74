/*
 * Runs UpdateChecker.check in the background; schedule enqueues this worker every six hours while
 * a network is connected.
 */
package org.weldador.serveos.store

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class UpdateWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        UpdateChecker.check(applicationContext)
        // Success is reported even when check returns early because updates are disabled or the
        // feed is unreachable or unparseable.
        return Result.success()
    }
}
