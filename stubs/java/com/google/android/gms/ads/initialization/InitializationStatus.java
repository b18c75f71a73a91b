// Stand-in for the AdMob SDK, which no registry reached here serves: only what the app calls.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
