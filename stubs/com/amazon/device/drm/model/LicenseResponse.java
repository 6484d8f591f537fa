// Stand-in for the Amazon Appstore DRM (licensing) SDK, which is not served here: the licence check's answer.
package com.amazon.device.drm.model;

public class LicenseResponse {
    private final RequestStatus requestStatus;

    public LicenseResponse(RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public enum RequestStatus {
        NOT_LICENSED
    }
}
