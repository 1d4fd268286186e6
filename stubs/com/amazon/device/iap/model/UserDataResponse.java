// Stand-in for Amazon Appstore IAP's UserDataResponse (the stand-in service never sends one).
package com.amazon.device.iap.model;

public class UserDataResponse {
}
