/*
 * Hides the banner through NativeBannerHandler's singleton, so it always acts on whatever
 * GetInstance returns.
 */
package com.fenleren.unityplugin.GDTAdWarpper;

/**
 * Banner actions reached from outside NativeBannerHandler, such as its close button.
 */
public class AdHelper {
    public static void HideBanner() {
        NativeBannerHandler.GetInstance().Hide();
    }
}
