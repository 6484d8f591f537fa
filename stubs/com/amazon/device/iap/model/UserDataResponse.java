// Stand-in for the Amazon Appstore In-App Purchasing SDK, which is not served here: the answer about the user.
package com.amazon.device.iap.model;

public class UserDataResponse {
    private final RequestStatus requestStatus;

    public UserDataResponse(RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    /**
     * Only two statuses and no user data; the Amazon SDK also has NOT_SUPPORTED and getUserData.
     */
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED
    }
}
