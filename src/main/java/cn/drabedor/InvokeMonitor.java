/*
 * Matches replies to waiting calls by a numeric tid. alloc takes a monitor from a shared list,
 * reusing one whose tid is 0 or adding a new one, and gives it a fresh tid. The caller sends that
 * tid and then blocks in monitor, or returns at once for an async callback. awake runs for each
 * reply: it finds the monitor with the reply's tid, frees it, and either releases its semaphore or
 * runs the callback. Every tid change happens while the LIST lock is held.
 */
package cn.drabedor;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class InvokeMonitor {

    static final int DEFAULT_TIMEOUT_SECONDS = 10;

    /**
     * Only reached from alloc, which already holds the LIST lock; the semaphore starts with no
     * permits, so monitor blocks until awake releases one.
     */
    private InvokeMonitor() {
        this.tid = getTid();
        this.signal = new Semaphore(0);
        synchronized (InvokeMonitor.LIST) {
            InvokeMonitor.LIST.add(this);
        }
    }

    /**
     * Monitors are never removed from this list; they are freed by setting tid to 0 and reused by
     * alloc.
     */
    static final List<InvokeMonitor> LIST;
    static final Object MAXSNLOCK;

    private static int getTid() {
        int i;
        //# circle shift, 1 ... 2^31-1; 0 marks a free monitor
        if (InvokeMonitor.lastTid >= Integer.MAX_VALUE) {
            i = 1;
        } else {
            i = InvokeMonitor.lastTid + 1;
        }
        InvokeMonitor.lastTid = i;
        return i;
    }

    static {
        LIST = new LinkedList<>();
        MAXSNLOCK = new Object();
        InvokeMonitor.lastTid = 0;
    }

    public static InvokeMonitor alloc() {
        return alloc(null);
    }

    public static InvokeMonitor alloc(CallBackInner callBack) {
        synchronized (InvokeMonitor.LIST) {
            Iterator<InvokeMonitor> iterator = InvokeMonitor.LIST.iterator();

            InvokeMonitor monitor;
            // Stops at the first free monitor; if there is none, the constructor appends a new
            // one.
            do {
                if (!iterator.hasNext()) {
                    monitor = new InvokeMonitor();
                    monitor.callback = callBack;
                    return monitor;
                }
                monitor = iterator.next();
            } while (monitor.tid != 0);

            monitor.callback = callBack;
            monitor.tid = getTid();
            return monitor;
        }
    }

    public JSONReturn monitor(int timeout) throws InterruptedException, TimeoutException {
        // On timeout the monitor is freed, so a late reply finds no monitor and cannot wake a
        // later call; a reply that came in meanwhile has already freed it and left its permit.
        if (!this.signal.tryAcquire(1, timeout, TimeUnit.SECONDS)) {
            synchronized (InvokeMonitor.LIST) {
                if (this.tid != 0) {
                    this.tid = 0;
                    throw new TimeoutException("no reply in " + timeout + "s");
                }
            }
            // Consumes the permit that awake released, so the reused monitor starts again with
            // none.
            this.signal.acquire();
        }
        return this.retValue;
    }

    public  JSONReturn monitor() throws InterruptedException, TimeoutException {
        return this.monitor(DEFAULT_TIMEOUT_SECONDS);
    }

    public static void awake(JSONReturn retValue) {
        long tid = retValue.tid;
        synchronized(InvokeMonitor.LIST) {
            Iterator<InvokeMonitor> iterator = InvokeMonitor.LIST.iterator();

            while(iterator.hasNext()) {
                InvokeMonitor monitor = iterator.next();
                // A reply whose tid matches no busy monitor, such as one arriving after a timeout,
                // is dropped.
                if (monitor.tid == tid) {
                    monitor.retValue = retValue;
                    CallBackInner callback = monitor.callback;
                    // The monitor is freed before the callback runs, so a callback may alloc again
                    // and reuse this monitor.
                    monitor.tid = 0;
                    if (callback == null || !callback.async) {
                        monitor.signal.release(1);
                        break;
                    }

                    // The callback runs on the thread delivering the reply while the LIST lock is
                    // held, so other alloc and awake calls wait until it returns.
                    try {
                        if (!"200".equals(monitor.retValue.errcode)) {
                            callback.fail(new InvokeException(monitor.retValue.errcode, monitor.retValue.errmsg));
                        } else {
                            callback.doneInner(retValue.data);
                        }
                    } catch (Exception ex) {
                        // An exception from doneInner that is not an InvokeException keeps the
                        // reply errcode and has its text appended to errmsg.
                        if (ex instanceof InvokeException) {
                            callback.fail((InvokeException)ex);
                        } else {
                            callback.fail(new InvokeException(monitor.retValue.errcode, String.format("%s\n%s", monitor.retValue.errmsg, ex.toString())));
                        }
                    } finally {
                        callback.always();
                    }

                    return;
                }
            }

        }
    }

    Semaphore signal;
    CallBackInner callback;
    public int tid;
    // the shared counter that getTid advances
    static int lastTid;
    JSONReturn retValue;
}
