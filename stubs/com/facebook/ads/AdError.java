// Stand-in for Meta's Audience Network SDK, which is not served here: why an ad failed.
package com.facebook.ads;

/**
 * No getters here; Audience Network's error offers getErrorCode and getErrorMessage.
 */
public class AdError {
    private final String errorMessage;

    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
