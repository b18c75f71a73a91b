package com.belvato.waveform.Models;

public final class Constants {
    public static final String PUBLISHER_ID = "pub-0000000000000000";
    //real banner id for the main activity

    public static final String BANNER_MAIN_ID = "ca-app-" + PUBLISHER_ID + "/0000000000";

    public static final String TEST_BANNER_MAIN_ID = "ca-app-pub-3940256099942544/9214589741";

    public static final String PAID_VERSION = "paid_version";

    //url to link to the privacy policy
    public static final String PRIVACY_POLICY_URL = "https://app-developer.example/policy/privacy_android.html";

}
