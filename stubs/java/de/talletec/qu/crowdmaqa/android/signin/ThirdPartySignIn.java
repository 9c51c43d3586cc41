// Stand-in for the Facebook and Google sign-in SDKs (a sign-in service is not rebuilt here).
// It returns the provider token of the account signed in on the device. As a stand-in it holds one token
// per provider, null until a test sets it; null means the sign-in was cancelled.
package de.talletec.qu.crowdmaqa.android.signin;

public final class ThirdPartySignIn {

    public static String facebookToken = null;
    public static String googleToken = null;

    private ThirdPartySignIn() {
    }

    public static String signInWithFacebook() {
        return facebookToken;
    }

    public static String signInWithGoogle() {
        return googleToken;
    }
}
