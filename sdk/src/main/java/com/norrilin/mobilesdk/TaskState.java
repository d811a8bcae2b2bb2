/*
 * Life of an SDK task. The capture tests see it go from NEVER_STARTED to RUNNING, then to FINISHED
 * or CANCELED.
 */
package com.norrilin.mobilesdk;

public enum TaskState {
    NEVER_STARTED, RUNNING, FINISHED, CANCELED
}
