package de.talletec.qu.crowdmaqa.android.util;

import de.talletec.qu.crowdmaqa.android.model.BankAccount;

public interface CheckOutListener {

    void onProviderSelected(int paymentMethod);

    void onCheckOutFormSubmitted(String email, BankAccount bankAccount, float amount, String note, int paymentMethod);

    void onCheckOutConfirmed(String email, BankAccount bankAccount, float amount, String note, int paymentMethod);
}
