// Stand-in for Amazon Appstore IAP's PurchaseResponse (+ RequestStatus): the stand-in service sells nothing, so no receipt or user.
package com.amazon.device.iap.model;

public class PurchaseResponse {
    private final RequestStatus status;

    public enum RequestStatus {
        SUCCESSFUL, ALREADY_PURCHASED, FAILED
    }

    public PurchaseResponse(RequestStatus status) {
        this.status = status;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public Receipt getReceipt() {
        return null;
    }

    public UserData getUserData() {
        return null;
    }
}
