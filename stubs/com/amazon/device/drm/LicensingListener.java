// Stand-in for the Amazon Appstore DRM (licensing) SDK, which is not served here: told of the licence check's answer.
package com.amazon.device.drm;

import com.amazon.device.drm.model.LicenseResponse;

public interface LicensingListener {
    void onLicenseCommandResponse(LicenseResponse licenseResponse);
}
