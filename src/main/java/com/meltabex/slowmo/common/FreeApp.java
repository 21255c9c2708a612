/*
 * Sets the free-edition flag right after CommonApp's own start-up and supplies this edition's
 * analytics keys.
 */
package com.meltabex.slowmo.common;

/**
 * The free edition's Application, named in the manifest: its limits, ads and upgrade button stay
 * in force. The analytics keys are placeholders.
 */
public class FreeApp extends CommonApp {

    @Override
    public void onCreate() {
        super.onCreate();
        setFreeVersion(true);
    }

    @Override
    public String getFlurryKey() {
        return "FLURRY_API_KEY";
    }

    @Override
    public String getGAKey() {
        return "UA-00000000-0";
    }
}
