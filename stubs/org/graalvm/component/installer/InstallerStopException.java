// Stand-in for the host installer's exception that stops a command with a message.
package org.graalvm.component.installer;

public class InstallerStopException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InstallerStopException(String message) {
        super(message);
    }

    public InstallerStopException(String message, Throwable cause) {
        super(message, cause);
    }
}
