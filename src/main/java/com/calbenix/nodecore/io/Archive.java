/*
 * Holds a manifest's key/value map and reads a value back as a String by casting.
 */
package com.calbenix.nodecore.io;

import java.util.Map;

public class Archive {

    public static class Manifest{
        Map<String, ?> valueMap;

        String getString(String key){
            return (String) valueMap.get(key);
        }

    }
}
