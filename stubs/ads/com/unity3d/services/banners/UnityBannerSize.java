/* Stand-in for the Unity Ads SDK: a banner's size in dp (the stand-in's banner draws nothing). */
package com.unity3d.services.banners;

public class UnityBannerSize {
    public UnityBannerSize(int width, int height) {}
}
