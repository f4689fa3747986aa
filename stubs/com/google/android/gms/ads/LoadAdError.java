// Stand-in for the Google Mobile Ads SDK's load error; the stand-in AdView never fails.
package com.google.android.gms.ads;

/**
 * Holds no code or message, unlike the SDK class.
 */
public class LoadAdError {
}
