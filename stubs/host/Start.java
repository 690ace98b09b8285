/*
 * Starts the app in Robolectric, its host here (see StartRun), and exits with its outcome.
 */
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Start {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(StartRun.class);
        for (Failure failure : result.getFailures()) System.out.println("start failed: " + failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
