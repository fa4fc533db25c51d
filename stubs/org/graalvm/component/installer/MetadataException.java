// Stand-in for the host installer's exception for a missing or invalid metadata item.
package org.graalvm.component.installer;

public class MetadataException extends InstallerStopException {
    private static final long serialVersionUID = 1L;
    private final String offendingHeader;

    public MetadataException(String offendingHeader, String message) {
        super(message);
        this.offendingHeader = offendingHeader;
    }

    public String getOffendingHeader() {
        return offendingHeader;
    }
}
