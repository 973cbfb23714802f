package fr.valvitia.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background task: doInBackground runs on a worker thread, then onPostExecute runs on the main
 * thread, unless the task was cancelled. Tasks run concurrently. The type parameters only keep the
 * subclasses' declarations valid.
 */
public abstract class SFAsyncTask<Params, Progress, Result> {

    /**
     * A cached pool starts a new thread whenever all threads are busy, so tasks never queue behind
     * each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    protected abstract Void doInBackground(Void... params);

    protected void onPostExecute(Void result)
    {
    }

    /** onPostExecute won't run; doInBackground, when running, still ends. */
    public void cancel()
    {
        cancelled = true;
    }

    public void startTask()
    {
        executor.execute(new Runnable() {
            @Override
            public void run()
            {
                final Void result = doInBackground();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        // cancelled is checked on the main thread just before onPostExecute. A
                        // cancel() made on the main thread any time before this point therefore
                        // prevents it.
                        if (!cancelled)
                        {
                            onPostExecute(result);
                        }
                    }
                });
            }
        });
    }
}
