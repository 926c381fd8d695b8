package com.galbeza.nebulabox;

/**
 * Stays signalled from set() until reset(); waitOne returns at once while it is signalled.
 */
public class ManualResetEvent {
    private final Object lock = new Object();
    private volatile boolean signalled;

    public ManualResetEvent(boolean initialState) {
        signalled = initialState;
    }

    public void set() {
        synchronized (lock) {
            signalled = true;
            lock.notifyAll();
        }
    }

    public void reset() {
        signalled = false;
    }

    /** Waits up to millis for the signal; returns whether it was signalled. */
    public boolean waitOne(long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        synchronized (lock) {
            while (!signalled) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return false;
                lock.wait(left);
            }
            return true;
        }
    }
}
