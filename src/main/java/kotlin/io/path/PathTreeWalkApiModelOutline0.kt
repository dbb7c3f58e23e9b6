/*
 * Static forwarders passing each call straight to a platform method on the given activity or job
 * service.
 */
package kotlin.io.path

import android.app.job.JobParameters
import com.google.android.gms.measurement.AppMeasurementJobService
import com.mediola.aioremoteneo.MainActivity

object PathTreeWalkApiModelOutline0 {
    @JvmStatic
    fun getSystemService(activity: MainActivity, serviceClass: Class<*>): Any? {
        return activity.getSystemService(serviceClass)
    }

    @JvmStatic
    fun finishJob(service: AppMeasurementJobService, parameters: JobParameters, wantsReschedule: Boolean) {
        // Ends the job, and true asks the scheduler to run it again later.
        service.jobFinished(parameters, wantsReschedule)
    }
}
