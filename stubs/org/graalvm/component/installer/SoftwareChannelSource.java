// Stand-in for the host installer's description of a catalog location.
package org.graalvm.component.installer;

import java.util.HashMap;
import java.util.Map;

public class SoftwareChannelSource {
    private final String locationURL;
    private final Map<String, String> parameters = new HashMap<>();
    private String label;

    public SoftwareChannelSource(String locationURL) {
        this.locationURL = locationURL;
    }

    public String getLocationURL() {
        return locationURL;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * This always gives null here, because nothing fills parameters, while the host class also
     * lets parameters be set.
     */
    public String getParameter(String name) {
        return parameters.get(name);
    }
}
