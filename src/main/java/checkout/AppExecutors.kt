/*
 * Groups executors for disk, network and main-thread work, with defaults built by the no-argument
 * constructor.
 */
package checkout

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class AppExecutors(
    val diskIO: Executor,
    private val networkIO: Executor,
    val mainThread: Executor
) {
    
    /**
     * Disk tasks run one at a time in submission order, while network tasks share a pool of three
     * threads.
     */
    constructor() : this(
        Executors.newSingleThreadExecutor(), Executors.newFixedThreadPool(3),
        MainThreadExecutor()
    )

    private class MainThreadExecutor : Executor {
        private val mainThreadHandler = Handler(Looper.getMainLooper())

        override fun execute(command: Runnable) {
            mainThreadHandler.post(command)
        }
    }
}
