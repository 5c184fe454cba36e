// Surefire JUnit4 RunListener that runs the stand-in backend (StubServer) for the whole test JVM,
// started before the first Robolectric sandbox exists. Configured by system properties:
// stub.server.keystore (PKCS12 from tools/stub-tls.sh; without it no server), stub.server.port (443),
// stub.server.password (changeit), stub.seed (seed file; default /stub-seed.json on the class path).
package com.example.stubs;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class StubServerListener extends RunListener {
    private StubServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        String keystore = System.getProperty("stub.server.keystore");
        if (keystore == null || server != null) return;
        server = StubServer.start("127.0.0.1", Integer.getInteger("stub.server.port", 443), keystore,
                System.getProperty("stub.server.password", "changeit").toCharArray());
        System.out.println("stub-server: listening on https://127.0.0.1:" + server.port());
    }

    @Override
    public void testRunFinished(Result result) {
        if (server == null) return;
        server.stop();
        server = null;
        System.out.println("stub-server: stopped");
    }
}
