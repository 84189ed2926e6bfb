// Stand-in for the Google Mobile Ads SDK (an outside ad service): it lets the app's code run and shows no ad.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
