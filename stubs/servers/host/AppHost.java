// The program's start, with Robolectric standing in for Android: brings up the stand-ins of stubs/servers
// (cloud API, brokers, router, SMTP), lets Robolectric create MeshApplication as Android would, starts the
// launcher SplashActivity and keeps the app running for -Dhost.seconds (default 120), printing each
// screen that comes to the front and saving it under target/screens. Run it with the README's start
// command; it does the host's part and no more.
package host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIns;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws Exception {
        try (StandIns standIns = new StandIns()) {
            AndroidHost host = new AndroidHost(new File("target/screens"));
            host.launch();
            host.run(Long.getLong("host.seconds", 120) * 1000);
        }
    }
}
