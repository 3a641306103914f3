// Stand-in for the legacy ad SDK (com.google.ads), which no registry serves: only what the app uses.
package com.google.ads;

public class AdRequest {
    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    public enum ErrorCode { NO_FILL }

    public void addTestDevice(String device) {
    }
}
