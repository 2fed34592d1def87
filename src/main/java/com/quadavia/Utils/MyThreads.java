/*
 * Exception-guarded callback wrappers, a debounced main-thread task, and the app's shared worker
 * threads. Each wrapper's run, call or onClick forwards to an abstract *_secure method and sends
 * any Throwable to CmnUtils.handleException, so errors never escape to the caller or the thread.
 * RunnableSchedule posts itself to the shared generalMainThreadHandler as a message tagged with
 * GENERAL_TASK_ID and with itself, which is how it checks, cancels and reschedules only its own
 * pending run. Background work goes through RxJava workers built over three single-thread
 * executors and one four-thread pool.
 */
package com.quadavia.Utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Scheduler;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MyThreads {
    /**
     * A delayed, self-posting task; subclasses set defaultDelay in milliseconds and
     * runInWorkerThread to choose where run_secure executes, and runCounter counts started runs.
     */
    public static abstract class RunnableSchedule implements Runnable
    {
        protected int defaultDelay=10;
        protected boolean runInWorkerThread=false;

        public long runCounter=0;

        public boolean isScheduled()
        {
            return generalMainThreadHandler.hasMessages(GENERAL_TASK_ID,this);
        }

        public void unschedule()
        {
            generalMainThreadHandler.removeMessages(GENERAL_TASK_ID,this);
        }

        /**
         * A run that is already pending is left as it is, so repeated calls do not push it back.
         */
        public void ensureScheduled()
        {
            if (!isScheduled())
                schedule(defaultDelay);
        }
        public void reschedule()    //reschedule
        {
            reschedule(defaultDelay);
        }
        /**
         * Cancelling before posting debounces: calls at 0 ms and 5 ms with the default 10 ms delay
         * leave a single run at about 15 ms.
         */
        public void reschedule(long delayMillis)
        {
            unschedule();
            schedule(delayMillis);
        }

        private void schedule(long delayMillis)
        {
            // With this as the message callback, the handler calls run(); what and obj are set so
            // that hasMessages and removeMessages, which match obj by identity, touch only this
            // instance's messages.
            Message message = Message.obtain(null, this);
            message.what=GENERAL_TASK_ID;
            message.obj=this;
            generalMainThreadHandler.sendMessageDelayed(message,delayMillis);
        }

        @Override
        public void run() {
            // Worker runs move to generalWorker, where Action0_0 catches failures; main-thread
            // runs are guarded here instead. Both paths bump runCounter just before run_secure.
            if (runInWorkerThread)
                generalWorker.schedule(new Action0_0() {
                    @Override
                    public void call_secure() throws Exception {
                        runCounter++;
                        run_secure();
                    }
                });
            else
            {
                try {
                    runCounter++;
                    run_secure();
                } catch (Throwable th) {
                    CmnUtils.handleException(th);
                }
            }
        }
        public abstract void run_secure() throws Exception;
    }


    /**
     * Names threads name1, name2 and so on; the atomic counter keeps the numbers unique when
     * threads are created concurrently.
     */
    static class MyThreadFactory implements ThreadFactory
    {
        private final AtomicInteger threadNumber=new AtomicInteger(1);
        private final String name;

        public MyThreadFactory(String name)
        {
            this.name=name;
        }

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, name + threadNumber.getAndIncrement());
        }
    }

    /**
     * The tags are captured at construction and passed to call_secure on every call.
     */
    public abstract static class Action0_2<T1,T2> implements Action0
    {
        private T1 tag1;
        private T2 tag2;

        public Action0_2(T1 tag1,T2 tag2)
        {
            this.tag1=tag1;
            this.tag2=tag2;
        }
        public abstract void call_secure(T1 tag1,T2 tag2) throws Exception;
        @Override
        public void call()
        {
            try
            {
                call_secure(tag1,tag2);
            }
            catch (Throwable th)
            {
                CmnUtils.handleException(th);
            }
        }
    }

    public static abstract class Action0_1<T> implements Action0
    {
        private T tag;

        public Action0_1(T tag)
        {
            this.tag=tag;
        }

        public abstract void call_secure(T tag) throws Exception;

        @Override
        public void call()
        {
            try
            {
                call_secure(tag);
            }
            catch (Throwable th)
            {
                CmnUtils.handleException(th);
            }
        }
    }

    public static abstract class Action0_0 implements Action0
    {
        public abstract void call_secure() throws Exception;

        @Override
        public void call()
        {
            try
            {
                call_secure();
            }
            catch (Throwable th)
            {
                CmnUtils.handleException(th);
            }
        }
    }

    public static abstract class Action1_0<T> implements Action1<T> {
        @Override
        public void call(T t) {
            try
            {
                call_secure(t);
            }
            catch (Throwable th)
            {
                CmnUtils.handleException(th);
            }
        }

        public abstract void call_secure(T t) throws Exception;
    }

    public static abstract class Runnable2<T1,T2> implements Runnable
    {
        private T1 tag1;
        private T2 tag2;

        public Runnable2(T1 tag1,T2 tag2)
        {
            this.tag1=tag1;
            this.tag2=tag2;
        }

        @Override
        public void run()
        {
            try
            {
                run_secure(tag1,tag2);
            }
            catch (Throwable th)
            {
                CmnUtils.handleException(th);
            }
        }

        public abstract void run_secure(T1 tag1,T2 tag2) throws Exception;
    }


    public static abstract class Runnable1<T> implements Runnable
    {
        private T tag;

        public Runnable1(T tag)
        {
            this.tag=tag;
        }

        @Override
        public void run()
        {
            try
            {
                run_secure(tag);
            }
            catch (Throwable th)
            {
                CmnUtils.handleException(th);
            }
        }

        public abstract void run_secure(T tag) throws Exception;
    }

    public static abstract class Runnable0 implements Runnable
    {

        public Runnable0()
        {

        }

        @Override
        public void run()
        {
            try
            {
                run_secure();
            }
            catch (Throwable th)
            {
                CmnUtils.handleException(th);
            }
        }

        public abstract void run_secure() throws Exception;
    }

    public static abstract class View_OnClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view) {
            try
            {
                onClick_secure(view);
            }
            catch (Throwable th)
            {
                CmnUtils.handleException(th);
            }
        }

        public abstract void onClick_secure(View view) throws Exception ;
    }


    public static boolean isMainThread()
    {
        // True only on the thread that owns the main Looper.
        return Looper.getMainLooper().getThread()==Thread.currentThread();
    }


    /**
     * new Handler() binds to the Looper of the thread running this class's static initializer, so
     * the class must first be loaded on the main thread for posts here to run there.
     */
    public static Handler generalMainThreadHandler=new Handler();
    public final static int GENERAL_TASK_ID=101;

    // network standard access

    static ExecutorService singleThreadNetworkExecutor = Executors.newSingleThreadExecutor(new MyThreadFactory("network-job-"));
    /**
     * Each executor is wrapped as a Scheduler and exposed through one Worker, which callers
     * schedule work on.
     */
    static Scheduler schedulerForNetwork = Schedulers.from(singleThreadNetworkExecutor);

    public static Scheduler.Worker networkWorker = schedulerForNetwork.createWorker();

    //network add

    static ExecutorService singleThreadNetworkExecutor2 = Executors.newSingleThreadExecutor(new MyThreadFactory("network-job-"));
    static Scheduler schedulerForNetwork2 = Schedulers.from(singleThreadNetworkExecutor2);

    public static Scheduler.Worker networkWorker2 = schedulerForNetwork2.createWorker();


    static ExecutorService singleThreadSyncExecutor = Executors.newSingleThreadExecutor(new MyThreadFactory("sync-job-"));
    static Scheduler schedulerForSync = Schedulers.from(singleThreadSyncExecutor);

    public static Scheduler.Worker syncWorker = schedulerForSync.createWorker();


    /**
     * The pool holds at most four threads, named GeneralWorker1 to GeneralWorker4.
     */
    static ExecutorService generalExecutor = Executors.newFixedThreadPool(4,new MyThreadFactory("GeneralWorker"));
    static Scheduler generalScheduler = Schedulers.from(generalExecutor);

    public static Scheduler.Worker generalWorker = generalScheduler.createWorker();
}
