// Stand-in for the host installer's exception for a component or channel that does not fit the installation.
package org.graalvm.component.installer;

public class IncompatibleException extends InstallerStopException {
    private static final long serialVersionUID = 1L;

    public IncompatibleException(String message) {
        super(message);
    }
}
