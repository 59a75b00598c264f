/*
 * Immutable event pairing an item count with the background operation type it belongs to.
 */
package com.cyririo.android.services.events;

import com.cyririo.android.services.BackgroundOperationService;

public class ItemCountEvent {
    private int count;
    private BackgroundOperationService.BackgroundOperationType type;

    public ItemCountEvent(int count, BackgroundOperationService.BackgroundOperationType type) {
        this.count = count;
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public BackgroundOperationService.BackgroundOperationType getType() {
        return type;
    }
}
