// Stand-in for Amazon Appstore IAP's FulfillmentResult.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
