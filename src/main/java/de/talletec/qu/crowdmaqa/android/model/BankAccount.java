package de.talletec.qu.crowdmaqa.android.model;

import java.io.Serializable;

@SuppressWarnings("ALL")
public class BankAccount implements Serializable {

    private String name;
    private String iban;
    private String bic;

    public BankAccount() {
    }

    public BankAccount(String name, String iban, String bic) {
        this.name = name;
        this.iban = iban;
        this.bic = bic;
    }

    public String getName() {
        return name;
    }

    public String getIban() {
        return iban;
    }

    public String getBic() {
        return bic;
    }
}
