// Stand-in for the vendor's server, which can't be had here: this JUnit listener starts the stub
// server (StubServer) once per test JVM, outside Robolectric's sandbox, so that `mvn test` has it.
package stubserver;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StubServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        try {
            StubServer.startOnce();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
