package de.talletec.qu.crowdmaqa.android.model;

import java.io.Serializable;

@SuppressWarnings("ALL")
public class Fund implements Serializable {

    private float amount;
    private String currency;

    public Fund() {
    }

    public float getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }
}
