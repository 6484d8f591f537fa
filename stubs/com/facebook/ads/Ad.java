// Stand-in for Meta's Audience Network SDK, which is not served here: any ad.
package com.facebook.ads;

/**
 * No methods here; the SDK's Ad declares destroy and getPlacementId.
 */
public interface Ad {
}
