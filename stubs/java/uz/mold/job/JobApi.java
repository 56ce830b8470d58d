// Stand-in for the uz.mold.job library, which no registry serves: runs a ShortJob on a worker
// thread and returns the Promise of its result.
package uz.mold.job;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class JobApi {

    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "job-worker");
        t.setDaemon(true);
        return t;
    });

    private JobApi() {
    }

    public static <T> Promise<T> execute(ShortJob<T> job) {
        Promise<T> promise = new Promise<>();
        WORKERS.execute(() -> {
            T result = null;
            Throwable error = null;
            try {
                result = job.execute();
            } catch (Throwable e) {
                error = e;
            }
            promise.finish(result, error);
        });
        return promise;
    }
}
