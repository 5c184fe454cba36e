package mivanor;

import go.Seq;

/**
 * Static entry points of the Go package; never instantiated.
 */
public abstract class Mivanor {
    
    private Mivanor() {} // uninstantiable
    
    // touch is called from other bound packages to initialize this package
    public static void touch() {}
    
    private static native void _init();
    static {
        // built-in packages: seq
        Seq.touch();
        // Seq must be set up before _init, since native package setup goes through the bridge.
        _init();
    }
    
    
    public static native void close() throws Exception;
    
    public static native String generatePrivateKey() throws Exception;
    
    public static native String localID();
    
    public static native String peerState(String nodeID) throws Exception;
    
    /**
     * Returns a long from Go; the units of timeout and result are set on the Go side.
     */
    public static native long pingPeer(String peerIDStr, long timeout) throws Exception;
    
    public static native void start(Config cfg) throws Exception;
    
}
