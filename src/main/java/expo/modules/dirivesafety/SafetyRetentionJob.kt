package expo.modules.dirivesafety

import android.app.job.JobParameters
import android.app.job.JobService

/**
 * Retention sweep job. Thin wrapper over the shared [sweep], run off the main thread.
 */
class SafetyRetentionJob : JobService() {
  override fun onStartJob(params: JobParameters): Boolean {
    Thread {
      try {
        sweep(this)
      } finally {
        // needsReschedule=false
        jobFinished(params, false)
      }
    }.start()
    // Work continues on the thread; finally calls jobFinished even when sweep throws.
    return true
  }

  /**
   * True asks the system to reschedule if stopped early.
   */
  override fun onStopJob(params: JobParameters): Boolean = true
}
