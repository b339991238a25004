package com.chartboost.sdk.impl;

public class ApiError {
    private final boolean recoverable;

    ApiError(boolean recoverable) {
        this.recoverable = recoverable;
    }

    // No connection or a server error may pass; a refused or unreadable answer won't
    public boolean isRecoverable() {
        return recoverable;
    }
}
