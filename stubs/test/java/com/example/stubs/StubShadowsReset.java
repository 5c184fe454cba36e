// Robolectric runs @Resetter methods only through ShadowProviders; the stand-in shadows are listed in
// robolectric.properties instead, so this provider (META-INF/services) resets them after each test.
package com.example.stubs;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class StubShadowsReset implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowMivanor.reset();
        ShadowVpnServiceBuilder.reset();
        ShadowDownloadManagerStandIn.reset();
    }

    @Override
    public String[] getProvidedPackageNames() { return new String[0]; }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() { return List.of(); }
}
