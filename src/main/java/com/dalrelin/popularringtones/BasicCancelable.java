package com.dalrelin.popularringtones;

/**
 * A cancel flag that one thread sets and another reads.
 */
public class BasicCancelable implements Cancelable {
    private volatile boolean canceled;

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }
}
