/*
 * Holds a named extension service account with a trial flag and an expiry date, as a serializable
 * value. The no-argument constructor leaves name and expires null and trialPeriod false, while the
 * other constructor sets only the name.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.Date;

@SuppressWarnings("serial")
public class ExtensionServiceAccount implements Serializable {

    private String name;
    private boolean trialPeriod;
    private Date expires;

    public ExtensionServiceAccount() {
    }

    public ExtensionServiceAccount(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isTrialPeriod() {
        return trialPeriod;
    }

    public void setTrialPeriod(boolean trialPeriod) {
        this.trialPeriod = trialPeriod;
    }

    public Date getExpires() {
        return expires;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }
}
