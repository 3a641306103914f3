// Stand-in for the legacy ad SDK (com.google.ads), which no registry serves: only what the app uses.
package com.google.ads;

public interface Ad {
}
