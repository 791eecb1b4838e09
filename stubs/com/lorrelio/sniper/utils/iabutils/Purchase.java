package com.lorrelio.sniper.utils.iabutils;

/**
 * Stand-in for the billing helper's purchase record: the product id and whether the
 * subscription renews.
 */
public class Purchase {

    private final String sku;
    private final boolean autoRenewing;

    Purchase(String sku, boolean autoRenewing) {
        this.sku = sku;
        this.autoRenewing = autoRenewing;
    }

    public String getSku() {
        return sku;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }
}
