/*
 * Serializable result holding two double credit values, an added amount and an updated balance,
 * each with a getter and setter.
 */
package com.elvavo.management.messages;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.Serializable;

public class GiveCreditDirectiveResult implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable across builds as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 4925577758864113432L;

    private double addedCreditBalance;
    private double updatedCreditBalance;

    public double getAddedCreditBalance() {
        return addedCreditBalance;
    }

    public void setAddedCreditBalance(double addedCreditBalance) {
        this.addedCreditBalance = addedCreditBalance;
    }

    public double getUpdatedCreditBalance() {
        return updatedCreditBalance;
    }

    public void setUpdatedCreditBalance(double updatedCreditBalance) {
        this.updatedCreditBalance = updatedCreditBalance;
    }

    @Override
    public String toString() {
        // Guava's helper prints GiveCreditDirectiveResult{updatedCreditBalance=...,
        // addedCreditBalance=...}, with the updated balance first.
        return MoreObjects.toStringHelper(this)
                .add("updatedCreditBalance", updatedCreditBalance)
                .add("addedCreditBalance", addedCreditBalance)
                .toString();
    }
}
