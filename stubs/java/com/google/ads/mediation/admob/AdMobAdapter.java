// Stand-in for the AdMob SDK, which no registry reached here serves: only what the app calls.
// A plain class: the app names it only as the key of its network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
