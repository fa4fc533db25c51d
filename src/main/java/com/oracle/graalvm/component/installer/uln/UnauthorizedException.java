/*
 * An installer stop exception that carries only a message.
 */
package com.oracle.graalvm.component.installer.uln;

import org.graalvm.component.installer.InstallerStopException;

public class UnauthorizedException extends InstallerStopException {
    private static final long serialVersionUID = -1234;

    public UnauthorizedException(String message) {
        super(message);
    }
}
