// Stand-in for Amazon Appstore IAP's Product: sku, title, description, price.
package com.amazon.device.iap.model;

/**
 * Amazon's Product also has a product type and icon URL, absent here.
 */
public class Product {
    private final String sku;
    private final String title;
    private final String description;
    private final String price;

    public Product(String sku, String title, String description, String price) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }
}
