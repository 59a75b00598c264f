/*
 * Event that reports a failed background operation, carrying its AsyncRequestException and,
 * optionally, the id of the entity involved.
 */
package com.cyririo.android.services.events;

import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.services.BackgroundOperationService;

public class OperationException extends OperationEvent {

    private AsyncRequestException exception;
    /**
     * Stays 0 when the two-argument constructor is used.
     */
    private int referenceEntityId;

    public OperationException(BackgroundOperationService.BackgroundOperationType type, AsyncRequestException exception) {
        super(type);
        this.exception = exception;
    }

    public OperationException(BackgroundOperationService.BackgroundOperationType type, AsyncRequestException exception, int referenceEntityId) {
        super(type);
        this.exception = exception;
        this.referenceEntityId = referenceEntityId;
    }

    public AsyncRequestException getException() {
        return exception;
    }

    public int getReferenceEntityId() {
        return referenceEntityId;
    }
}
