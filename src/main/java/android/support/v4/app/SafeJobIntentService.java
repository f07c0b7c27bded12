/*
 * Wraps the single inherited step that fetches the next work item; enqueueing, the worker thread
 * and everything else stay JobIntentService's own.
 */
package android.support.v4.app;

/**
 * The JobIntentService the app's services extend; they enqueue through the inherited static
 * enqueueWork and override onHandleWork and onStopCurrentWork. It sits in the support library's
 * package to reach the package-private dequeueWork: on API 26 and later the system can take back a
 * job's work while the service is still running, and asking for the next item then throws
 * SecurityException. Here that ends the work loop instead of the process.
 */
public abstract class SafeJobIntentService extends JobIntentService {

    @Override
    GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (SecurityException e) {
            // Null is returned for every SecurityException, whatever its cause; other exceptions
            // still propagate.
            return null;
        }
    }
}
