package de.talletec.qu.crowdmaqa.android.model;

@SuppressWarnings("ALL")
public class Password {

    public String password;

    public Password(){

    }

    public String getPassword() {
        return password;
    }
}
