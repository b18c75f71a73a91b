// Stand-in for the consent SDK, which no registry reached here serves: only what the app calls.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
