/*
 * Holds one text value in several locales as parallel locale and string arrays, returns the entry
 * for the default or a given locale, and turns the whole set into one colon-delimited string and
 * back. set, remove and decode rebuild the arrays. get remembers the last locale it resolved and
 * that locale's text, so repeated calls skip the search. A static map caches Locale objects parsed
 * from their string form, and decode uses it when rebuilding locales.
 */
package com.calbenix.nodecore.utils;

import java.util.HashMap;
import java.util.Locale;

public class LocaleString {
    
    /**
     * Cache of parsed locales keyed by Locale.toString(), seeded with the default locale; every
     * access is synchronized on the map itself.
     */
    private static HashMap<String, Locale> usedLocales = new HashMap<String, Locale>();
    
    static {
        usedLocales.put(Locale.getDefault().toString(), Locale.getDefault());
    }
    
    /**
     * Generate a {@link Locale} from its string specification.  This
     * specification is generally of the format: lang_country_variant, which
     * is also returned by {@link Locale#toString()}.
     *   
     * @param spec The specification
     * @return the {@link Locale}, or null if no locale could be generated.
     */
    public static Locale localeFromSpec(String spec) {
        Locale l;
        
        // Null or empty specs yield null rather than a root locale.
        if (spec == null || spec.length() < 1)
            l = null;
        else {
            synchronized (usedLocales) {
                l = usedLocales.get(spec);
            }
            if (l == null) {
                // Splits at the first and second underscore: "en" gives a language-only locale,
                // "en_US" adds a country, and "en_US_POSIX" puts everything after the second
                // underscore into the variant.
                int lc = spec.indexOf('_');
                int cv;
                
                if (lc < 0)
                    l = new Locale(spec);
                else {
                    cv = spec.indexOf('_', lc + 1);
                    
                    if (cv < 0)
                        l = new Locale(spec.substring(0, lc),
                            spec.substring(lc + 1));
                    else
                        l = new Locale(spec.substring(0, lc),
                            spec.substring(lc + 1, cv),
                            spec.substring(cv + 1));
                }
                
                if (l != null)
                    synchronized (usedLocales) {
                        // The key is the new locale's toString(), which may differ in case from
                        // the spec, so a later lookup hits the cache only when its spec is already
                        // in that normalized form.
                        usedLocales.put(l.toString(), l);
                    }
            }
        }
        
        return l;
    }
    
    /**
     * Parallel arrays: strings[i] is the text for locales[i], and index 0 is the fallback when a
     * requested locale has no entry.
     */
    private Locale[] locales;
    
    private String[] strings;
    
    /**
     * Last locale resolved by get or set, with its text in currString; remove and decode set both
     * to null so the next get searches again.
     */
    private Locale currLocale = null;
    
    private String currString = null;
    
    public LocaleString() {
        locales = new Locale[]{Locale.getDefault()};
        strings = new String[]{""};
        currLocale = locales[0];
        currString = strings[0];
    }
    
    public LocaleString(String s) {
        locales = new Locale[]{Locale.getDefault()};
        strings = new String[]{s};
        currLocale = locales[0];
        currString = strings[0];
    }
    
    public LocaleString(Locale l, String s) {
        locales = new Locale[]{l};
        strings = new String[]{s};
        currLocale = locales[0];
        currString = strings[0];
    }
    
    /**
     * A skeleton leaves both arrays null, so decode must fill it before find, set, get or encode
     * is called.
     */
    public LocaleString(boolean skeleton) {
        if (!skeleton) {
            locales = new Locale[]{Locale.getDefault()};
            strings = new String[]{""};
            currLocale = locales[0];
            currString = strings[0];
        } else {
            locales = null;
            strings = null;
        }
    }
    
    /**
     * Linear search by Locale.equals; returns -1 when absent.
     */
    private int find(Locale l) {
        for (int i = 0; i < locales.length; i++)
            if (l.equals(locales[i]))
                return i;
        return -1;
    }
    
    public void set(String s) {
        set(Locale.getDefault(), s);
    }
    
    public void set(Locale l, String s) {
        int idx = find(l);
        
        if (idx >= 0)
            strings[idx] = s;
        else {
            // No entry for this locale yet, so both arrays grow by one and the pair is appended at
            // the same index.
            Locale[] nl = new Locale[locales.length + 1];
            String[] ns = new String[strings.length + 1];
            
            System.arraycopy(locales, 0, nl, 0, locales.length);
            System.arraycopy(strings, 0, ns, 0, strings.length);
            
            locales = nl;
            strings = ns;
            
            idx = locales.length - 1;
            
            locales[idx] = l;
            strings[idx] = s;
        }
        
        currLocale = l;
        currString = s;
    }
    
    public void remove(Locale l) {
        int idx = find(l);
      
        if (idx >= 0) {
            Locale[] nl = new Locale[locales.length - 1];
            String[] ns = new String[strings.length - 1];
            
            System.arraycopy(locales, 0, nl, 0, idx);
            System.arraycopy(strings, 0, ns, 0, idx);
            // Shifts the elements after idx down by one slot; nl.length - idx is exactly how many
            // follow the removed one.
            System.arraycopy(locales, idx + 1, nl, idx, nl.length - idx);
            System.arraycopy(strings, idx + 1, ns, idx, ns.length - idx);
            currLocale = null;
            currString = null;
            
            locales = nl;
            strings = ns;
        }
    }
    
    public String get() {
        // Compares by reference with the current default, so a changed default locale triggers a
        // new search; a default with no entry falls back to entry 0.
        if (currLocale != Locale.getDefault()) {
            currLocale = Locale.getDefault();
            int idx = find(currLocale);
            if (idx < 0)
                idx = 0;
            currString = strings[idx];
        }
        
        return currString;
    }
    
    public String get(Locale l) {
        if (currLocale != l) {
            currLocale = l;
            int idx = find(currLocale);
            if (idx < 0)
                idx = 0;
            currString = strings[idx];
        }
        
        return currString;
    }
    
    public String encode() {
        StringBuilder out = new StringBuilder();
        
        // Format is ':' and the count, then for each entry ':' locale ':' length ':' text; one
        // en_US entry "hi" gives ":1:en_US:2:hi". The length prefix lets the text contain colons.
        out.append(':');
        out.append(String.valueOf(locales.length));
        for (int i = 0; i < locales.length; i++) {
            out.append(':');
            out.append(locales[i].toString());
            out.append(':');
            out.append(String.valueOf(strings[i].length()));
            out.append(':');
            out.append(strings[i]);
        }
        
        return out.toString();
    }
    
    public void decode(String s) {
        currLocale = null;
        currString = null;
        // Input not starting with ':' is stored whole as the only string, under the default
        // locale.
        if (s.charAt(0) != ':') {
            locales = new Locale[]{Locale.getDefault()};
            strings = new String[]{s};
        } else {
            int base = 1;
            int tail = s.indexOf(':', base);
            int count = Integer.parseInt(s.substring(base, tail));
            base = tail + 1;
            
            locales = new Locale[count];
            strings = new String[count];
            
            for (int i = 0; i < count; i++) {
                tail = s.indexOf(':', base);
                String loc = s.substring(base, tail);
                locales[i] = localeFromSpec(loc);
                base = tail + 1;
                tail = s.indexOf(':', base);
                int len = Integer.parseInt(s.substring(base, tail));
                base = tail + 1;
                // Text is taken by its length, not up to a separator. Tracing ":1:en_US:2:hi":
                // count is 1, the locale spans indices 3-7, the length 2 sits at 9, and the text
                // is substring(11, 13), "hi". base then skips the ':' that begins the next entry.
                tail = base + len;
                strings[i] = s.substring(base, tail);
                base = tail + 1;
            }
        }
    }
    
    @Override
    public String toString() {
        return encode();
    }
}
