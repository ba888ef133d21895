/* Replacement of the card terminal vendor SDK (no registry serves it): only the members the project calls, written from its callers. It speaks a plain line protocol of its own to the terminal stand-in over the Connector streams. */
package com.obdatra.sdk.android.terminal.miura.api.objects;

/** The terminal's serial number and its operating system and payment application versions. */
public class SoftwareInfo {
    private final String serialNumber;
    private final String osType;
    private final String osVersion;
    private final String mpiType;
    private final String mpiVersion;

    public SoftwareInfo(String serialNumber, String osType, String osVersion, String mpiType, String mpiVersion) {
        this.serialNumber = serialNumber;
        this.osType = osType;
        this.osVersion = osVersion;
        this.mpiType = mpiType;
        this.mpiVersion = mpiVersion;
    }

    public String getSerialNumber() { return serialNumber; }
    public String getOsType() { return osType; }
    public String getOsVersion() { return osVersion; }
    public String getMpiType() { return mpiType; }
    public String getMpiVersion() { return mpiVersion; }

    @Override
    public String toString() {
        return "SoftwareInfo(" + serialNumber + ", " + osType + " " + osVersion + ", " + mpiType + " " + mpiVersion + ")";
    }
}
