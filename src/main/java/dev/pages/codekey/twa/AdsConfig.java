/*
 * Says which banner source fills MainActivity's ad column: the AdMob banner (Ads) when admobLive
 * is true, otherwise the house's own banner (HouseAds).
 */
package dev.pages.codekey.twa;

public final class AdsConfig {

    /** AdMob is not part of this build, so the house banner fills the ad column. */
    private static final boolean ADMOB_LIVE = false;

    public static boolean admobLive() { return ADMOB_LIVE; }

    private AdsConfig() {}
}
