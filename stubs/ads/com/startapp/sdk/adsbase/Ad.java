/* Stand-in for the Start.io SDK: an ad, as its listeners receive it. */
package com.startapp.sdk.adsbase;

public class Ad {
}
