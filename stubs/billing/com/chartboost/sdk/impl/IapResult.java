// Stand-in for the result of the in-app billing service, which is not rebuilt here (see IapHelper).
package com.chartboost.sdk.impl;

public class IapResult {
    private final int response;
    private final String message;

    // Response 0: ok; 1: cancelled by the user
    public IapResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
