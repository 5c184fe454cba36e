/*
 * Wraps a native configuration object, identified by an integer handle, as a Java value type.
 * Every property is read and written through a native getter and setter pair, so no setting is
 * held on the Java side. As a result, equals, hashCode and toString re-read each property across
 * the native boundary every time they run. A proxy is built in one of two ways: by allocating a
 * new native object with __New, or by adopting a handle that already exists. Both ways register
 * the proxy against its handle with Seq.trackGoRef.
 */
package mivanor;

import go.Seq;

import java.util.Arrays;

public final class Config implements Seq.Proxy {
    
    static {
        // Loading this class first forces Mivanor's static block, so the native library is
        // initialised before __New or any accessor runs.
        Mivanor.touch();
    }

    /**
     * Handle to the native object. It is set once in a constructor and never reassigned.
     */
    private final int refnum;
    /**
     * Increments the native-side reference for this handle through Seq.incGoRef, then returns the
     * same handle so the caller can pass it on.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Package-private constructor that wraps a handle already created on the native side, without
     * allocating a new native object.
     */
    Config(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * Allocates a fresh native object. Class initialisation runs the static block above first, so
     * __New only runs after Mivanor's initialisation.
     */
    public Config() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public final native String getBootstraps();
    public final native void setBootstraps(String v);
    
    public final native boolean getEnableMdns();
    public final native void setEnableMdns(boolean v);
    
    public final native String getListenAddrs();
    public final native void setListenAddrs(String v);
    
    public final native String getLocalAddr();
    public final native void setLocalAddr(String v);
    
    public final native String getLogLevel();
    public final native void setLogLevel(String v);
    
    public final native String getPeers();
    public final native void setPeers(String v);
    
    public final native String getPrivateKey();
    public final native void setPrivateKey(String v);
    
    public final native String getProviderServers();
    public final native void setProviderServers(String v);
    
    public final native String getRelays();
    public final native void setRelays(String v);
    
    /**
     * The file descriptor is carried as a long. Like EnableMdns, it is compared by value in equals
     * rather than with null-aware object equality.
     */
    public final native long getTUNFileDescriptor();
    public final native void setTUNFileDescriptor(long v);
    
    /**
     * Compares the eight string properties with null-aware equality, where two nulls match but
     * null against non-null does not. It then compares the boolean and the long, and returns false
     * at the first difference. The handle itself is never compared, so two separate native objects
     * with the same settings count as equal.
     */
    @Override
    public boolean equals(Object o) {
        // instanceof already returns false for null, so the explicit null test only makes that
        // case return early.
        if (o == null || !(o instanceof Config)) {
            return false;
        }
        Config that = (Config)o;
        java.lang.String thisLocalAddr = this.getLocalAddr();
        java.lang.String thatLocalAddr = that.getLocalAddr();
        if (thisLocalAddr == null) {
            if (thatLocalAddr != null) {
                return false;
            }
        } else if (!thisLocalAddr.equals(thatLocalAddr)) {
            return false;
        }
        java.lang.String thisProviderServers = this.getProviderServers();
        java.lang.String thatProviderServers = that.getProviderServers();
        if (thisProviderServers == null) {
            if (thatProviderServers != null) {
                return false;
            }
        } else if (!thisProviderServers.equals(thatProviderServers)) {
            return false;
        }
        java.lang.String thisPrivateKey = this.getPrivateKey();
        java.lang.String thatPrivateKey = that.getPrivateKey();
        if (thisPrivateKey == null) {
            if (thatPrivateKey != null) {
                return false;
            }
        } else if (!thisPrivateKey.equals(thatPrivateKey)) {
            return false;
        }
        java.lang.String thisListenAddrs = this.getListenAddrs();
        java.lang.String thatListenAddrs = that.getListenAddrs();
        if (thisListenAddrs == null) {
            if (thatListenAddrs != null) {
                return false;
            }
        } else if (!thisListenAddrs.equals(thatListenAddrs)) {
            return false;
        }
        java.lang.String thisPeers = this.getPeers();
        java.lang.String thatPeers = that.getPeers();
        if (thisPeers == null) {
            if (thatPeers != null) {
                return false;
            }
        } else if (!thisPeers.equals(thatPeers)) {
            return false;
        }
        java.lang.String thisRelays = this.getRelays();
        java.lang.String thatRelays = that.getRelays();
        if (thisRelays == null) {
            if (thatRelays != null) {
                return false;
            }
        } else if (!thisRelays.equals(thatRelays)) {
            return false;
        }
        java.lang.String thisBootstraps = this.getBootstraps();
        java.lang.String thatBootstraps = that.getBootstraps();
        if (thisBootstraps == null) {
            if (thatBootstraps != null) {
                return false;
            }
        } else if (!thisBootstraps.equals(thatBootstraps)) {
            return false;
        }
        java.lang.String thisLogLevel = this.getLogLevel();
        java.lang.String thatLogLevel = that.getLogLevel();
        if (thisLogLevel == null) {
            if (thatLogLevel != null) {
                return false;
            }
        } else if (!thisLogLevel.equals(thatLogLevel)) {
            return false;
        }
        boolean thisEnableMdns = this.getEnableMdns();
        boolean thatEnableMdns = that.getEnableMdns();
        if (thisEnableMdns != thatEnableMdns) {
            return false;
        }
        long thisTUNFileDescriptor = this.getTUNFileDescriptor();
        long thatTUNFileDescriptor = that.getTUNFileDescriptor();
        if (thisTUNFileDescriptor != thatTUNFileDescriptor) {
            return false;
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        // Hashes exactly the ten values that equals compares, so equal configs always produce
        // equal hashes. The boolean and the long are autoboxed to fit the Object array.
        return Arrays.hashCode(new Object[] {this.getLocalAddr(), this.getProviderServers(), this.getPrivateKey(), this.getListenAddrs(), this.getPeers(), this.getRelays(), this.getBootstraps(), this.getLogLevel(), this.getEnableMdns(), this.getTUNFileDescriptor()});
    }
    
    @Override
    public String toString() {
        // Builds text such as Config{LocalAddr:x,...,TUNFileDescriptor:5,} and calls each getter
        // once. A null string appends as "null", and every entry, the last one included, is
        // followed by a comma before the closing brace.
        StringBuilder b = new StringBuilder();
        b.append("Config").append("{");
        b.append("LocalAddr:").append(getLocalAddr()).append(",");
        b.append("ProviderServers:").append(getProviderServers()).append(",");
        b.append("PrivateKey:").append(getPrivateKey()).append(",");
        b.append("ListenAddrs:").append(getListenAddrs()).append(",");
        b.append("Peers:").append(getPeers()).append(",");
        b.append("Relays:").append(getRelays()).append(",");
        b.append("Bootstraps:").append(getBootstraps()).append(",");
        b.append("LogLevel:").append(getLogLevel()).append(",");
        b.append("EnableMdns:").append(getEnableMdns()).append(",");
        b.append("TUNFileDescriptor:").append(getTUNFileDescriptor()).append(",");
        return b.append("}").toString();
    }
}
