/*
 * Defines the WorkManager job queued after each ZMS push; doWork only logs a debug line and
 * reports success, so the queued work finishes at once.
 */
package com.alnono.parking.messaging

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import timber.log.Timber

/**
 * Define the background work. Extends from Worker class
 */
class MyWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    override fun doWork(): Result {
        Timber.tag(MY_WORKER_TAG).d("Performing long running task in scheduled job")
        return Result.success()
    }

    companion object {
        private const val MY_WORKER_TAG = "MyWorker"
    }
}
