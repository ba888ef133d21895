/*
 * Site-level settings: site name, whether registration is open, which sign-in methods are enabled,
 * and a flag category id. The accessors are plain, with no checks. The booleans default to false,
 * so each option reads as off until it is set, and flagCategoryId stays null until assigned.
 */
package se.talromex.core.client.dto;

public class SiteInfo {

    private String siteName;
    private boolean registrationOpen;
    private boolean googleAuthentication;
    private boolean openIdAuthentication;
    private boolean usernameLogin;
    /**
     * Boxed Long, so null means no flag category has been given.
     */
    private Long flagCategoryId;

    public boolean isGoogleAuthentication() {
        return googleAuthentication;
    }

    public void setGoogleAuthentication(boolean googleAuthentication) {
        this.googleAuthentication = googleAuthentication;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public boolean isRegistrationOpen() {
        return registrationOpen;
    }

    public void setRegistrationOpen(boolean registrationOpen) {
        this.registrationOpen = registrationOpen;
    }

    public boolean isOpenIdAuthentication() {
        return openIdAuthentication;
    }

    public void setOpenIdAuthentication(boolean openIdAuthentication) {
        this.openIdAuthentication = openIdAuthentication;
    }

    public boolean isUsernameLogin() {
        return usernameLogin;
    }

    public void setUsernameLogin(boolean usernameLogin) {
        this.usernameLogin = usernameLogin;
    }

    public Long getFlagCategoryId() {
        return flagCategoryId;
    }

    public void setFlagCategoryId(Long flagCategoryId) {
        this.flagCategoryId = flagCategoryId;
    }
}
