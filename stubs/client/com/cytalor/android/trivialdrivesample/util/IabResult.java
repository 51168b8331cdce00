// Stand-in for Google Play billing's result type: a response code (0 is success) and a message.
package com.cytalor.android.trivialdrivesample.util;

import java.io.Serializable;

public class IabResult implements Serializable {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
