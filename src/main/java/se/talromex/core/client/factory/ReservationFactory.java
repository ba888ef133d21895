/*
 * Builds a new Reservation from a template by deep-copying it through a flexjson JSON round trip.
 * Only the top-level and nested id and uuid fields are left out. Unlike the job and job order
 * copies, the title is neither excluded nor cleared. Afterwards a group where the user holds
 * "create_reservations" is chosen, and the template id is recorded.
 */
package se.talromex.core.client.factory;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.Contact;
import se.talromex.core.client.entities.CustomField;
import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.Reservation;
import se.talromex.core.client.entities.ReservationEvent;
import se.talromex.core.client.entities.User;

public class ReservationFactory {

    CoreClient coreClient;

    public ReservationFactory(CoreClient coreClient) {
        this.coreClient = coreClient;
    }

    public Reservation createReservationFromTemplate(Reservation template) {
        // Serialize and exclude fields that should not be copied
        JSONSerializer serializer = new JSONSerializer()
                .exclude(new String[] { "id", "uuid", "*.id", "*.uuid" });

        // Only custom fields, events, the contact, contacts and documents get explicit class
        // bindings beyond the root.
        JSONDeserializer<Reservation> deserializer = new JSONDeserializer<Reservation>()
                .use(null, Reservation.class)
                .use("customFields.values", CustomField.class)
                .use("events.values", ReservationEvent.class)
                .use("contact", Contact.class)
                .use("contacts.values", Contact.class)
                .use("documents.values", Document.class);

        // Create reservation and try to use primary user group if possible
        Reservation reservation = (Reservation)deserializer.deserialize(serializer.deepSerialize(template));
        // If getMe returns null, the group copied from the template stays as it is.
        User me = coreClient.getMe();
        if (me != null) {
            // The copied group is kept if it is set and permitted; otherwise the primary group and
            // then the template's group are tried. It is unchanged if neither passes.
            if (reservation.getGroupId() == null ||
                !coreClient.hasGroupPermission(reservation.getGroupId(), "create_reservations")) {
                if (me.getPrimaryGroupId() != null && coreClient.hasGroupPermission(me.getPrimaryGroupId(), "create_reservations")) {
                    reservation.setGroupId(me.getPrimaryGroupId());
                } else if (template.getGroupId() != null &&
                    coreClient.hasGroupPermission(template.getGroupId(), "create_reservations")) {
                    reservation.setGroupId(template.getGroupId());
                }
            }
        }
        // The template's id is stored here since "id" was excluded from the copy.
        reservation.setFromTemplateId(template.getId());
        return reservation;
    }

}
