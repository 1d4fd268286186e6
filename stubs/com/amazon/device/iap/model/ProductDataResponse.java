// Stand-in for Amazon Appstore IAP's ProductDataResponse (+ RequestStatus): the stand-in service has no products.
package com.amazon.device.iap.model;

import java.util.HashMap;
import java.util.Map;

public class ProductDataResponse {
    private final RequestStatus status;

    public enum RequestStatus {
        SUCCESSFUL, FAILED
    }

    public ProductDataResponse(RequestStatus status) {
        this.status = status;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public Map<String, Product> getProductData() {
        return new HashMap<>();
    }
}
