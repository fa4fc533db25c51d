// Stand-in for the host installer's connection factory: opens the connection directly and applies
// the configure callback.
package org.graalvm.component.installer.remote;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.function.Consumer;

import org.graalvm.component.installer.Feedback;
import org.graalvm.component.installer.URLConnectionFactory;

public class ProxyConnectionFactory implements URLConnectionFactory {
    /**
     * Both arguments are ignored and the connection is always direct, while the host factory also
     * tries the configured proxies.
     */
    public ProxyConnectionFactory(Feedback feedback, URL url) {
    }

    @Override
    public URLConnection createConnection(URL u, Consumer<URLConnection> configCallback) throws IOException {
        URLConnection conn = u.openConnection();
        try {
            configCallback.accept(conn);
        } catch (UncheckedIOException ex) {
            throw ex.getCause();
        }
        return conn;
    }
}
