/*
 * Carries the result of a login: session token, the signed-in user, language variant, flat and
 * per-group permissions, groups, extension service accounts, license version, and flags for a
 * setup guide and a required password change. Every accessor stores or returns the field as is,
 * without checks or copies. Object fields stay null until set, and the two booleans default to
 * false.
 */
package se.talromex.core.client.dto;

import java.util.List;
import java.util.Map;

import se.talromex.common.LanguageVariant;
import se.talromex.core.client.entities.ExtensionServiceAccount;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.User;

public class LoginResponse extends ServerResponse {

    private String token;
    private List<ExtensionServiceAccount> extensionServices;
    private User me;
    private LanguageVariant languageVariant;
    private List<String> permissions;

    /**
     * Permissions per group.
     */
    private Map<Long, List<String>> groupPermissions;
    private List<Group> groups;
    /**
     * Boxed, so an unset license version is null rather than 0.
     */
    private Integer licenseVersion;
    /**
     * Primitive flags: if never set they read false, so the setup guide and password change are
     * off by default.
     */
    private boolean setupGuide;
    private boolean passwordChangeRequired;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public List<ExtensionServiceAccount> getExtensionServices() {
        return extensionServices;
    }

    public void setExtensionServices(List<ExtensionServiceAccount> extensionServices) {
        this.extensionServices = extensionServices;
    }

    public User getMe() {
        return me;
    }

    public void setMe(User me) {
        this.me = me;
    }

    public LanguageVariant getLanguageVariant() {
        return languageVariant;
    }

    public void setLanguageVariant(LanguageVariant languageVariant) {
        this.languageVariant = languageVariant;
    }

    /**
     * Returns the stored list itself, so changes made by a caller change this response.
     */
    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public Map<Long, List<String>> getGroupPermissions() {
        return groupPermissions;
    }

    public void setGroupPermissions(Map<Long, List<String>> groupPermissions) {
        this.groupPermissions = groupPermissions;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    public Integer getLicenseVersion() {
        return licenseVersion;
    }

    public void setLicenseVersion(Integer licenseVersion) {
        this.licenseVersion = licenseVersion;
    }

    public boolean isSetupGuide() {
        return setupGuide;
    }

    public void setSetupGuide(boolean setupGuide) {
        this.setupGuide = setupGuide;
    }

    public boolean isPasswordChangeRequired() {
        return passwordChangeRequired;
    }

    public void setPasswordChangeRequired(boolean passwordChangeRequired) {
        this.passwordChangeRequired = passwordChangeRequired;
    }
}
