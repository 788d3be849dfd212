/*
 * Lets one side ask a running job to stop and the job check.
 */
package com.dalrelin.popularringtones;

public interface Cancelable {
    void cancel();

    boolean isCanceled();
}
