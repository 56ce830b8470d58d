// Stand-in for the uz.mold.job library, which no registry serves: the work a Promise runs on a
// worker thread; whatever it throws is the Promise's failure.
package uz.mold.job;

public interface ShortJob<T> {
    T execute() throws Exception;
}
