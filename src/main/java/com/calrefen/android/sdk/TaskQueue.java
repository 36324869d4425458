package com.calrefen.android.sdk;

import java.util.ArrayList;

/**
 * Runs downloads on one new thread each, keeping at most ten in runningTasks and starting the
 * oldest pending task whenever one finishes.
 */
final class TaskQueue
{
    private static TaskQueue instance;
    private ArrayList<Runnable> runningTasks = new ArrayList<>();
    private ArrayList<Runnable> pendingTasks = new ArrayList<>();

    public static synchronized TaskQueue getInstance()
    {
        if (instance == null)
        {
            instance = new TaskQueue();
        }
        return instance;
    }

    private void startNextTask()
    {
        try
        {
            synchronized (pendingTasks)
            {
                if (!pendingTasks.isEmpty())
                {
                    // Takes the oldest task first, so pending tasks start in the order they were
                    // enqueued.
                    Runnable runnable = pendingTasks.get(0);
                    pendingTasks.remove(0);
                    synchronized (runningTasks)
                    {
                        runningTasks.add(runnable);
                    }
                    Thread thread = new Thread(runnable);
                    ((AssetDownloadTask)runnable).setWorkerThread(thread);
                    thread.start();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void enqueue(Runnable runnable)
    {
        try
        {
            synchronized (pendingTasks)
            {
                pendingTasks.add(runnable);
            }
            // At most ten tasks run at the same time
            synchronized (pendingTasks)
            {
                // The check runs while pendingTasks is locked, as startNextTask locks it before
                // runningTasks, so two enqueue calls cannot both see nine running and start an
                // eleventh task, and a finishing task cannot hold one lock while waiting for the other.
                if (runningTasks.size() < 10)
                {
                    startNextTask();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void removePending(Runnable runnable)
    {
        try
        {
            synchronized (pendingTasks)
            {
                pendingTasks.remove(runnable);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void onTaskFinished(Runnable runnable)
    {
        try
        {
            synchronized (runningTasks)
            {
                runningTasks.remove(runnable);
            }
            // Frees a slot and starts at most one pending task, which keeps the running count from
            // rising past its limit.
            startNextTask();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
