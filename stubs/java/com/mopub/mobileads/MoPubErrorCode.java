// Stand-in for MoPub's error codes (see MoPubView).
package com.mopub.mobileads;

public enum MoPubErrorCode {
}
