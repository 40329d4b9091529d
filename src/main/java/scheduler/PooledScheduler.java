/*
 * Keeps a time-ordered task queue backed by fixed pools of ten tasks and two output buffers. A
 * caller takes the current task from d(), then returns it through enqueue or c(), which stamps an
 * arrival number and queues it. a(long) sets the clock, and b() drains queued tasks whose f is not
 * later than that clock into buffers using the subclass's processTask, hasPendingData and
 * createIndex. flush() returns everything to the pool and resets the clock and counter.
 */
package scheduler;

import b1.a_2;
import b1.t0_2;

import h2.d_2;
import h2.e_2;
import h2.h_2;
import h2.i_2;

import java.util.ArrayDeque;
import java.util.PriorityQueue;

abstract class PooledScheduler implements e_2 {

    private final ArrayDeque freeTasks = new ArrayDeque();

    private final ArrayDeque freeBuffers;

    private final PriorityQueue pending;

    private long sequence;

    private ScheduledTask current;

    private long now;


    public PooledScheduler() {

        for (int i = 0; i < 10; ++i) {
            this.freeTasks.add(new ScheduledTask());
        }

        this.freeBuffers = new ArrayDeque();

        for (int i = 0; i < 2; ++i) {
            // Each buffer holds a callback into releaseBuffer, so p() on a handed-out buffer puts
            // it back in this pool.
            this.freeBuffers.add(new CallbackEvent(buffer -> releaseBuffer((i_2) buffer)));
        }

        this.pending = new PriorityQueue();
    }

    private void recycle(ScheduledTask task) {
        task.f();
        this.freeTasks.add(task);
    }

    @Override
    public void release() {
    }

    @Override
    public void a(long data) {
        this.now = data;
    }

    @Override
    public void c(Object data) {
        this.enqueue((h_2) data);
    }

    @Override
    public void flush() {
        this.sequence = 0L;
        this.now = 0L;

        while (!this.pending.isEmpty()) {
            this.recycle((ScheduledTask) t0_2.m(this.pending.poll()));
        }

        if (this.current != null) {
            this.recycle(this.current);
            this.current = null;
        }

    }

    @Override
    public h_2 d() {
        a_2.h(this.current == null);
        // Returns null once the pool is empty; the handed-out task stays current until enqueue or
        // flush clears it.
        if (this.freeTasks.isEmpty()) {
            return null;
        } else {
            this.current = (ScheduledTask) this.freeTasks.pollFirst();
            return this.current;
        }
    }

    public void enqueue(h_2 task) {
        a_2.a(task == current);
        var task1 = (ScheduledTask) task;
        // Tasks for which j() is true go straight back to the pool and are never queued.
        if (task1.j()) {
            this.recycle(task1);
        } else {
            // The arrival stamp breaks ties between tasks with equal f, so they come out first in,
            // first out.
            task1.enqueueOrder = this.sequence++;
            this.pending.add(task1);
        }

        this.current = null;
    }

    @Override
    public i_2 b() {

        // With no free buffer nothing is drained, and this check also keeps the single pollFirst
        // below from returning null.
        if (freeBuffers.isEmpty())
            return null;

        while (!this.pending.isEmpty()) {
            ScheduledTask task = (ScheduledTask) t0_2.m(this.pending.peek());
            // Stops at the queue head once its f is later than the clock, leaving it and
            // everything behind it queued.
            if (task.f > this.now) {
                break;
            }

            task = (ScheduledTask) t0_2.m(this.pending.poll());
            if (task.k()) {

                i_2 outputBuffer = (i_2) t0_2.m(this.freeBuffers.pollFirst());
                outputBuffer.e(4);
                this.recycle(task);
                return outputBuffer;
            }

            // A processed task that leaves no pending data is recycled and the loop goes on; each
            // call returns at most one buffer.
            processTask(task);
            if (hasPendingData()) {
                d_2 cueIndex = createIndex();
                i_2 outputBuffer = (i_2) t0_2.m(this.freeBuffers.pollFirst());
                outputBuffer.q(task.f, cueIndex, Long.MAX_VALUE);
                this.recycle(task);
                return outputBuffer;
            }
            this.recycle(task);
        }

        return null;
    }

    protected abstract void processTask(h_2 data);

    protected abstract boolean hasPendingData();

    protected abstract d_2 createIndex();

    protected final i_2 pollBuffer() {
        return (i_2) this.freeBuffers.pollFirst();
    }

    protected final long currentTime() {
        return this.now;
    }

    protected void releaseBuffer(i_2 data) {
        data.f();
        this.freeBuffers.add(data);
    }

    private static final class CallbackEvent extends i_2 {
        private e1.i_2.a_2 listener;

        public CallbackEvent(e1.i_2.a_2 data) {
            this.listener = data;
        }

        @Override
        public final void p() {
            this.listener.a(this);
        }

    }

    private static final class ScheduledTask extends h_2 implements Comparable {

        private long enqueueOrder;

        @Override
        public int compareTo(Object data) {
            return compareSchedule((ScheduledTask) data);
        }

        // Buffers flagged by k() sort last; the rest by time, then by queue order.
        public int compareSchedule(ScheduledTask data) {
            if (this.k() != data.k()) {
                return !this.k() ? -1 : 1;
            } else {
                // For example, equal f with stamps 3 and 5 gives diff -2, so the task stamped 3
                // sorts first.
                long diff = this.f - data.f;
                if (diff == 0L) {
                    diff = this.enqueueOrder - data.enqueueOrder;
                    if (diff == 0L) {
                        return 0;
                    }
                }

                return diff > 0L ? 1 : -1;
            }
        }

    }

}
