/*
 * Abstract base for background operation events, holding the operation type that subclasses pass
 * to the constructor.
 */
package com.cyririo.android.services.events;

import com.cyririo.android.services.BackgroundOperationService;

public abstract class OperationEvent {

    private BackgroundOperationService.BackgroundOperationType type;

    protected OperationEvent(BackgroundOperationService.BackgroundOperationType type) {
        this.type = type;
    }

    public BackgroundOperationService.BackgroundOperationType getType() {
        return type;
    }
}
