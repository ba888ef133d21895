/*
 * Builds a new JobOrder from a template by deep-copying it through a flexjson JSON round trip
 * without identifiers, numbering, status and discrepancy fields. It then clears the title, picks a
 * group where the user holds "create_orders", and records the template id. Unlike the job copy,
 * completion and invoicing fields are not in the exclusion list, so they are copied as they stand.
 */
package se.talromex.core.client.factory;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.Contact;
import se.talromex.core.client.entities.CustomField;
import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.Follower;
import se.talromex.core.client.entities.JobOrder;
import se.talromex.core.client.entities.JobOrderEvent;
import se.talromex.core.client.entities.JobSpecification;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkItem;
import se.talromex.core.client.entities.WorkReportItem;

public class JobOrderFactory {

    CoreClient coreClient;

    public JobOrderFactory(CoreClient coreClient) {
        this.coreClient = coreClient;
    }

    public JobOrder createJobOrderFromTemplate(JobOrder template) {
        // Serialize and exclude fields that should not be copied
        JSONSerializer serializer = new JSONSerializer()
                .exclude(new String[] { "id", "uuid", "title", "*.id", "*.uuid", "jobOrderNo", "deleted", "template",
                        "discrepancy", "unconfirmedDiscrepancy", "state" });

        // These bindings set the classes built for the root, the job specifications, work items,
        // report items, custom fields, followers, events, contact, contacts and documents.
        JSONDeserializer<JobOrder> deserializer = new JSONDeserializer<JobOrder>()
                .use(null, JobOrder.class)
                .use("jobSpecifications.values", JobSpecification.class)
                .use("workItems.values", WorkItem.class)
                .use("items.values", WorkReportItem.class)
                .use("customFields.values", CustomField.class)
                .use("followers.values", Follower.class)
                .use("events.values", JobOrderEvent.class)
                .use("contact", Contact.class)
                .use("contacts.values", Contact.class)
                .use("documents.values", Document.class);

        // Create job order, clear title and use primary user group if possible
        JobOrder jobOrder = (JobOrder)deserializer.deserialize(serializer.deepSerialize(template));
        jobOrder.setTitle("");
        // With no current user, the copied group is kept unchecked.
        User me = coreClient.getMe();
        if (me != null) {
            // The order of preference is the copied group if permitted, then the user's primary
            // group, then the template's group. If none is permitted, the copied value stays.
            if (jobOrder.getGroupId() == null ||
                !coreClient.hasGroupPermission(jobOrder.getGroupId(), "create_orders")) {
                if (me.getPrimaryGroupId() != null && coreClient.hasGroupPermission(me.getPrimaryGroupId(), "create_orders")) {
                    jobOrder.setGroupId(me.getPrimaryGroupId());
                } else if (template.getGroupId() != null &&
                    coreClient.hasGroupPermission(template.getGroupId(), "create_orders")) {
                    jobOrder.setGroupId(template.getGroupId());
                }
            }
        }
        // The template's id is recorded here because the copy's own id was excluded.
        jobOrder.setFromTemplateId(template.getId());
        return jobOrder;
    }

}
