// Stand-in for the legacy ad SDK (com.google.ads), which no registry serves: only what the app uses.
package com.google.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
