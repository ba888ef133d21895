/*
 * Builds a new Job from a template by deep-copying it through a flexjson serialize and deserialize
 * round trip. Identity, numbering, status, completion, form and invoicing fields are left out of
 * the copy. It then picks a group where the current user may create jobs and links the copy to its
 * template. The steps run in order: serialize with exclusions, deserialize with type bindings,
 * clear the title, choose the group, set fromTemplateId.
 */
package se.talromex.core.client.factory;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.Contact;
import se.talromex.core.client.entities.CustomField;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.Follower;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobCustomForm;
import se.talromex.core.client.entities.JobEvent;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.Location;
import se.talromex.core.client.entities.RouteData;
import se.talromex.core.client.entities.Signature;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkItem;
import se.talromex.core.client.entities.WorkReportItem;

public class JobFactory {

    /**
     * This supplies the current user and the group permission checks used to choose the group.
     */
    CoreClient coreClient;

    public JobFactory(CoreClient coreClient) {
        this.coreClient = coreClient;
    }

    /**
     * Excluded fields are absent from the JSON, so the copy keeps whatever its constructors set.
     * For example, each copied WorkReportItem gets a fresh random uuid. The "*." patterns remove
     * the matching field from nested objects too, so nested items do not carry the template's ids,
     * done flags or form links. deepSerialize copies nested collections as well, not only
     * top-level fields.
     */
    public Job createJobFromTemplate(Job template) {
        // Serialize and exclude fields that should not be copied
        JSONSerializer serializer = new JSONSerializer()
                .exclude(new String[] { "id", "uuid", "title", "*.id", "*.uuid", "jobNo", "deleted", "template",
                        "discrepancy", "unconfirmedDiscrepancy", "state", "*.done", "*.doneByUserId", "*.doneTimeStamp",
                        "*.formId", "*.formUuid", "*.formState", "invoicedTimeStamp", "invoicedById", "invoiceId",
                        "totalInvoicedPrice" });

        // Each use() binds a JSON path to the class to instantiate there. A path ending in
        // ".values" targets the elements of the collection or map at that path, and null targets
        // the root object.
        JSONDeserializer<Job> deserializer = new JSONDeserializer<Job>()
                .use(null, Job.class)
                .use("resources.values", JobResource.class)
                .use("destinations.values", Destination.class)
                .use("destinations.values.location", Location.class)
                .use("destinations.values.routeData", RouteData.class)
                .use("destinations.values.workItems.values", WorkItem.class)
                .use("destinations.values.customFields.values", CustomField.class)
                .use("workItems.values", WorkItem.class)
                .use("items.values", WorkReportItem.class)
                .use("customFields.values", CustomField.class)
                .use("followers.values", Follower.class)
                .use("forms.values", JobCustomForm.class)
                .use("events.values", JobEvent.class)
                .use("signature", Signature.class)
                .use("contact", Contact.class)
                .use("contacts.values", Contact.class)
                .use("documents.values", Document.class);

        // Create job, clear title and use primary user group if possible
        Job job = (Job)deserializer.deserialize(serializer.deepSerialize(template));
        // The title is set to an empty string here rather than left at the value the Job
        // constructor gives it.
        job.setTitle("");
        // If there is no current user, the group copied from the template is kept without any
        // permission check.
        User me = coreClient.getMe();
        if (me != null) {
            // The copied group is kept when it is set and the user holds create_jobs in it.
            // Otherwise the user's primary group is tried, then the template's group. If neither
            // passes the check, the group is left as copied.
            if (job.getGroupId() == null ||
                !coreClient.hasGroupPermission(job.getGroupId(), "create_jobs")) {
                if (me.getPrimaryGroupId() != null && coreClient.hasGroupPermission(me.getPrimaryGroupId(), "create_jobs")) {
                    job.setGroupId(me.getPrimaryGroupId());
                } else if (template.getGroupId() != null &&
                    coreClient.hasGroupPermission(template.getGroupId(), "create_jobs")) {
                    job.setGroupId(template.getGroupId());
                }
            }
        }
        // This is set after the copy, because "id" was excluded and the copy has no other link
        // back to its template.
        job.setFromTemplateId(template.getId());
        return job;
    }

}
