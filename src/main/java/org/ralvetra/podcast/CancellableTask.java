package org.ralvetra.podcast;

/**
 * A background lookup that can be stopped before it reports. AsyncTask's own cancel(boolean)
 * satisfies this, so a task only has to declare that it implements it.
 */
public interface CancellableTask {
    /**
     * @param mayInterruptIfRunning whether the thread running the task may be interrupted
     * @return false if the task could not be cancelled, typically because it has already finished
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
