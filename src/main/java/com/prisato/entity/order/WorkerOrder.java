package com.prisato.entity.order;

import com.prisato.entity.WorkerEntity;

/**
 * One thing a worker was told to do. The worker takes its orders from a queue one at a time:
 * {@link #start} when the order is taken, {@link #tick} every AI step until it reports DONE or
 * FAILED, then {@link #stop} before the next order.
 */
public interface WorkerOrder {
    /** What a tick reports: keep going, finished, or given up. */
    enum Status { RUNNING, DONE, FAILED }

    /** Runs when the order is taken from the queue, and again when an interrupted order is put back. */
    void start(WorkerEntity w);

    /**
     * Called each AI step while it returns RUNNING. DONE or FAILED ends the order, and stop
     * follows.
     */
    Status tick(WorkerEntity w);

    /** Runs on DONE and FAILED, and also when the orders are cleared or interrupted, so it may run
     *  more than once. */
    void stop(WorkerEntity w);

    /** Why the order failed, or null. */
    String failureReason();

    /** A short label of what the order does, for logs and test reports. */
    String describe();
}
