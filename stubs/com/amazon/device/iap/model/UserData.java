// Stand-in for Amazon Appstore IAP's UserData: getUserId().
package com.amazon.device.iap.model;

public class UserData {
    private final String userId;

    public UserData(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
