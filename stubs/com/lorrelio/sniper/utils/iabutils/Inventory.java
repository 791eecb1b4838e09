package com.lorrelio.sniper.utils.iabutils;

/**
 * Stand-in for the billing helper's inventory. Unpaid it holds no purchase; paid (only a test can
 * set IabHelper.paid) it holds a renewing purchase of every product asked for.
 */
public class Inventory {

    private final boolean paid;

    Inventory(boolean paid) {
        this.paid = paid;
    }

    /**
     * Null when the product was not bought.
     */
    public Purchase getPurchase(String sku) {
        return paid ? new Purchase(sku, true) : null;
    }
}
