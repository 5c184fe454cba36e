// Stand-in for go.Seq, the gomobile runtime bridge that ships with the Go library's .aar (and
// libgojni.so). Only what the generated mivanor/*.java call; nothing crosses into Go here.
package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Seq {
    private static final Map<Integer, Integer> refs = new ConcurrentHashMap<>();

    private Seq() {}

    /** The real one loads the native library; there is none to load. */
    public static void touch() {}

    /** A proxy is handed back to Go: one more reference. */
    public static void incGoRef(int refnum, Object obj) { refs.merge(refnum, 1, Integer::sum); }

    /** A Java proxy for a Go object was made. */
    public static void trackGoRef(int refnum, Object obj) { refs.merge(refnum, 1, Integer::sum); }

    /** Implemented by the Java proxies of Go objects. */
    public interface Proxy {
        int incRefnum();
    }
}
