package de.talletec.qu.crowdmaqa.android.model;

import de.talletec.qu.crowdmaqa.android.model.util.ExternalAccountType;

@SuppressWarnings("ALL")
public class ExternalAccount {
    /**
     * The external account's bank account.
     */
    public BankAccount bankAccount;

    /**
     * The identifier of the external account, such as an email or bank account
     * (depending on the type of the external account)
     */
    public String identifier;

    public ExternalAccountType type;

    public ExternalAccount() {
    }

    public BankAccount getBankAccount() {
        return bankAccount;
    }

    public String getIdentifier() {
        return identifier;
    }
}
