// Stand-in for the uz.mold.job library, which no registry serves: runs jobs like JobApi and keeps
// their Promises, so that stopListening() can drop the callbacks not yet handed (a screen that
// goes away).
package uz.mold.job;

import java.util.ArrayList;
import java.util.List;

public class JobMate {

    private final List<Promise<?>> promises = new ArrayList<>();

    public synchronized <T> Promise<T> execute(ShortJob<T> job) {
        Promise<T> promise = JobApi.execute(job);
        promises.add(promise);
        return promise;
    }

    public synchronized void stopListening() {
        for (Promise<?> promise : promises) {
            promise.cancel();
        }
        promises.clear();
    }
}
