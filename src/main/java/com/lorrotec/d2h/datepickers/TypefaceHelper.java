package com.lorrotec.d2h.datepickers;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.SimpleArrayMap;

public class TypefaceHelper {

    /** The thread-safe font cache. */
    private static final SimpleArrayMap<String, Typeface> cache = new SimpleArrayMap<String, Typeface>();

    /** Returns a {@link Typeface} object by name from the assets folder (fonts/&lt;name&gt;.ttf). */
    public static Typeface get(Context c, String name) {
        // The lock means a name is loaded from assets at most once per process. If loading throws,
        // nothing is cached and the next call retries.
        synchronized (cache) {
            if (!cache.containsKey(name)) {
                Typeface t = Typeface.createFromAsset(c.getAssets(), String.format("fonts/%s.ttf", name));
                cache.put(name, t);
                return t;
            }
            return cache.get(name);
        }
    }

}
