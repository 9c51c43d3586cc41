/*
 * Holds the signed-in user's account data, from ids and contact details to payment data,
 * preferences, stats, wallet funds and counters. A new Profile starts as a placeholder: not logged
 * in, id -1, name "Me", and no email, alias, wallet, awards or preferences. Every field has a
 * plain getter and setter, and arrays and lists are stored and returned by reference, not copied.
 * Because the class is Serializable, the referenced BankAccount, PaymentContact, Preferences,
 * SwymerStats and Fund objects must be serializable too for Java serialization of a whole profile
 * to succeed.
 */
package de.talletec.qu.crowdmaqa.android.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("ALL")
public class Profile implements Serializable{
    @Expose private boolean isLoggedIn = false;

    /**
     * int counters such as this one start at 0 when nothing sets them.
     */
    private int activeTasks;
    private String aliasId;
    private String[] awards;

    private BankAccount bankAccount;
    private String email;
    private int favorites;

    /**
     * Set to -1 in the constructor, so a fresh profile never has the default 0.
     */
    private long id;
    private String name;

    private PaymentContact paymentContact;
    private String paymentEmail;

    private Preferences preferences;

    private int readJobs;
    private SwymerStats stats;

    private List<Fund> wallet;

    /**
     * Sets the placeholder values explicitly; the null assignments match the defaults Java would
     * give these fields anyway.
     */
    public Profile (){
        id = -1;
        email = null;
        aliasId = null;
        name = "Me";

        wallet = null;
        awards = null;

        preferences = null;
    }

    public int getActiveTasks() {
        return activeTasks;
    }

    public String getAliasId() {
        return aliasId;
    }

    /**
     * Returns the stored array itself, so writes into it change this profile.
     */
    public String[] getAwards() {
        return awards;
    }

    public BankAccount getBankAccount() {
        return bankAccount;
    }

    public String getEmail() {
        return email;
    }

    public int getFavorites() {
        return favorites;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public PaymentContact getPaymentContact() {
        return paymentContact;
    }

    public String getPaymentEmail() {
        return paymentEmail;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public int getReadJobs() {
        return readJobs;
    }

    public SwymerStats getStats() {
        return stats;
    }

    /**
     * Null on a fresh profile, so callers must check before iterating.
     */
    public List<Fund> getWallet() {
        return wallet;
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    public void setActiveTasks(int activeTasks) {
        this.activeTasks = activeTasks;
    }

    public void setAliasId(String aliasId) {
        this.aliasId = aliasId;
    }

    public void setAwards(String[] awards) {
        this.awards = awards;
    }

    public void setBankAccount(BankAccount bankAccount) {
        this.bankAccount = bankAccount;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFavorites(int favorites) {
        this.favorites = favorites;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The setter is named setLoggedIn while the field it writes is isLoggedIn.
     */
    public void setLoggedIn(boolean loggedIn) {
        isLoggedIn = loggedIn;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPaymentContact(PaymentContact paymentContact) {
        this.paymentContact = paymentContact;
    }

    public void setPaymentEmail(String paymentEmail) {
        this.paymentEmail = paymentEmail;
    }

    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
    }

    public void setReadJobs(int readJobs) {
        this.readJobs = readJobs;
    }

    public void setStats(SwymerStats stats) {
        this.stats = stats;
    }

    public void setWallet(List<Fund> wallet) {
        this.wallet = wallet;
    }
}
