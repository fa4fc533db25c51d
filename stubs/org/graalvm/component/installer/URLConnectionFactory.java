// Stand-in for the host installer's factory of configured URL connections.
package org.graalvm.component.installer;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.function.Consumer;

public interface URLConnectionFactory {
    URLConnection createConnection(URL u, Consumer<URLConnection> configCallback) throws IOException;
}
