/*
 * Contact details (name, email and phone) plus role and source labels. The copy constructor copies
 * all five fields. hasSameDetailsAs and isEmpty look only at name, email and phone. role() and
 * source() set their field and return this, so calls can be chained.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;

public class Contact implements Serializable {
    
    private String name;
    private String emailAddress;
    private String phoneNo;

    // Contact role
    private String role;
    private String source;

    public Contact() {
    }

    public Contact(String name, String emailAddress, String phoneNo) {
        this.name = name;
        this.emailAddress = emailAddress;
        this.phoneNo = phoneNo;
    }

    /**
     * Copies field by field; contact must not be null.
     */
    public Contact(Contact contact) {
        this.name = contact.name;
        this.emailAddress = contact.emailAddress;
        this.phoneNo = contact.phoneNo;
        this.role = contact.role;
        this.source = contact.source;
    }

    /**
     * Compares name, email and phone null-safely and case-sensitively, ignoring role and source;
     * here "" and null differ, unlike in isEmpty. other must not be null, since its fields are
     * read directly.
     */
    public boolean hasSameDetailsAs(Contact other) {
        return (this.name == null && other.name == null
                || this.name != null && this.name.equals(other.name))
                && (this.emailAddress == null && other.emailAddress == null
                || this.emailAddress != null && this.emailAddress.equals(other.emailAddress))
                && (this.phoneNo == null && other.phoneNo == null
                || this.phoneNo != null && this.phoneNo.equals(other.phoneNo));
    }

    /**
     * True when name, email and phone are each null or ""; role and source are ignored, and
     * whitespace-only text counts as not empty.
     */
    public boolean isEmpty() {
        return (this.name == null || this.name.isEmpty())
                && (this.emailAddress == null || this.emailAddress.isEmpty())
                && (this.phoneNo == null || this.phoneNo.isEmpty());
    }

    /**
     * Fluent setter returning this, e.g. new Contact("Ann").role("buyer").source("import").
     */
    public Contact role(String role) {
        this.role = role;
        return this;
    }

    public Contact source(String source) {
        this.source = source;
        return this;
    }

    public Contact(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
