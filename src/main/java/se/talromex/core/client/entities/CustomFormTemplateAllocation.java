/*
 * Pairs a form template id with an activity id as a serializable holder; both fields are nullable
 * Longs, and nothing here checks or links them.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;

@SuppressWarnings("serial")
public class CustomFormTemplateAllocation implements Serializable {

    private Long formTemplateId;
    private Long activityId;

    public Long getFormTemplateId() {
        return formTemplateId;
    }

    public void setFormTemplateId(Long formTemplateId) {
        this.formTemplateId = formTemplateId;
    }

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }
}
