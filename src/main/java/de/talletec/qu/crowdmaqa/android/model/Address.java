package de.talletec.qu.crowdmaqa.android.model;

import de.talletec.qu.crowdmaqa.android.model.util.Country;
import de.talletec.qu.crowdmaqa.android.model.util.Gender;

import java.io.Serializable;

@SuppressWarnings("ALL")
public class Address implements Serializable {

    private String street;
    private String houseNumber;
    private String city;
    private String state;
    private String zip;
    private Country country;
    private Gender gender;

    public Address() {
    }

    public String getStreet() {
        return street;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }

    public Country getCountry() {
        return country;
    }

    public Gender getGender() {
        return gender;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }
}
