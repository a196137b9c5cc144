/*
 * Both fields are set only in the constructor, and there are no setters.
 */
package com.lorrotec.d2h.models;

// A store product (id and price text).
public class Product {

    private String productId;
    private String price;

    public Product(String productId, String price) {
        this.productId = productId;
        this.price = price;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }
}
