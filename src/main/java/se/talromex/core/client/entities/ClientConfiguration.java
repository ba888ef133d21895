/*
 * Serializable client settings: distance and time thresholds for reports, location tracks and
 * updates, flags for location sharing, preferences and vehicle selection, and a comma-separated
 * extra parameter string. equals and hashCode use only id, so two configurations with the same id
 * are equal whatever their settings. hasExtraParameter checks whether one flag is present in the
 * extra parameter string.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;

public class ClientConfiguration implements Serializable {

    private Long id;
    private String name;
    private int version;

    private float reportDistance; // Minimum distance between reports
    private int reportInterval; // Minimum time interval between reports
    private boolean shareLocationOptional = true; // Optional by default

    private float trackLocationDistance; // Minimum distance between position tracks
    private int trackLocationInterval; // Minimum time interval between position tracks

    private float updateDistance; // Minimum distance between updates
    private int updateInterval; // Minimum time interval between updates
    
    private boolean preferencesAccessible = true;
    private boolean selectVehicleAtLogin = false;

    /**
     * Comma-separated tokens read by hasExtraParameter; whitespace next to a comma is ignored.
     */
    private String extraParameters;

    /**
     * Only id counts, compared null-safely: two configurations with null ids are equal, so all
     * configurations without an id compare equal to each other.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ClientConfiguration)) {
            return false;
        }

        ClientConfiguration other = (ClientConfiguration) object;
        return (this.id != null || other.id == null)
                && (this.id == null || this.id.equals(other.id));
    }

    @Override
    public int hashCode() {
        // Consistent with equals: every null id hashes to 237, and equal ids give equal hashes.
        return 237 + (this.id != null ? this.id.hashCode() : 0);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public float getReportDistance() {
        return reportDistance;
    }

    public void setReportDistance(float reportDistance) {
        this.reportDistance = reportDistance;
    }

    public int getReportInterval() {
        return reportInterval;
    }

    public void setReportInterval(int reportInterval) {
        this.reportInterval = reportInterval;
    }

    public boolean isShareLocationOptional() {
        return shareLocationOptional;
    }

    public void setShareLocationOptional(boolean shareLocationOptional) {
        this.shareLocationOptional = shareLocationOptional;
    }

    public float getTrackLocationDistance() {
        return trackLocationDistance;
    }

    public void setTrackLocationDistance(float trackLocationDistance) {
        this.trackLocationDistance = trackLocationDistance;
    }

    public int getTrackLocationInterval() {
        return trackLocationInterval;
    }

    public void setTrackLocationInterval(int trackLocationInterval) {
        this.trackLocationInterval = trackLocationInterval;
    }

    public float getUpdateDistance() {
        return updateDistance;
    }

    public void setUpdateDistance(float updateDistance) {
        this.updateDistance = updateDistance;
    }

    public int getUpdateInterval() {
        return updateInterval;
    }

    public void setUpdateInterval(int updateInterval) {
        this.updateInterval = updateInterval;
    }

    public boolean isPreferencesAccessible() {
        return preferencesAccessible;
    }

    public void setPreferencesAccessible(boolean preferencesAccessible) {
        this.preferencesAccessible = preferencesAccessible;
    }

    public boolean isSelectVehicleAtLogin() {
        return selectVehicleAtLogin;
    }

    public void setSelectVehicleAtLogin(boolean selectVehicleAtLogin) {
        this.selectVehicleAtLogin = selectVehicleAtLogin;
    }

    public String getExtraParameters() {
        return extraParameters;
    }

    public void setExtraParameters(String extraParameters) {
        this.extraParameters = extraParameters;
    }
    
    /**
     * Splits on commas together with their surrounding whitespace and needs an exact,
     * case-sensitive token match. With "gps , nfc", "nfc" gives true and "NFC" gives false.
     * Leading whitespace before the first token and trailing whitespace after the last stay in the
     * token: " gps,nfc" does not match "gps". A null string or null parameter gives false.
     */
    public boolean hasExtraParameter(String parameter) {
        if (extraParameters != null && parameter != null) {
            String[] list = extraParameters.split("\\s*,\\s*");
            for (String p : list) {
                if (parameter.equals(p)) return true;
            }
        }
        return false;
    }
}
