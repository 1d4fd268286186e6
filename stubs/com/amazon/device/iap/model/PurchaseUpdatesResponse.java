// Stand-in for Amazon Appstore IAP's PurchaseUpdatesResponse (+ RequestStatus): the receipts owned, all at once.
package com.amazon.device.iap.model;

import java.util.List;

public class PurchaseUpdatesResponse {
    private final RequestStatus status;
    private final List<Receipt> receipts;

    public enum RequestStatus {
        SUCCESSFUL, FAILED
    }

    public PurchaseUpdatesResponse(RequestStatus status, List<Receipt> receipts) {
        this.status = status;
        this.receipts = receipts;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    /**
     * Always false here; Amazon's is true while more receipts remain.
     */
    public boolean hasMore() {
        return false;
    }
}
