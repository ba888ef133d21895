/*
 * Holds a tree of invoicing to-do entries, with customers at the top and, under each customer,
 * activity, project and asset lists. Customers are found by lookup only, while activities are
 * found or appended by getOrCreateTodoForActivity. Entries are matched by id, and a null id
 * matches only another null id, so items without an id gather under one shared entry. All fields
 * are public and every list starts empty, so callers fill and read them directly.
 */
package se.talromex.core.client.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InvoiceTodo {

    public List<InvoiceCustomerTodoEntry> customers = new ArrayList<>();

    /**
     * Linear scan that returns the first customer whose id equals customerId, where a null
     * customerId matches the first entry with a null id. Unlike getOrCreateTodoForActivity it
     * returns null instead of creating, so callers must add new customers to the list themselves.
     */
    public InvoiceCustomerTodoEntry getTodoForCustomerId(Long customerId) {
        for (InvoiceCustomerTodoEntry entry : customers) {
            if (customerId != null && customerId.equals(entry.id)) {
                return entry;
            } else if (customerId == null && entry.id == null) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Base entry shared by customers, projects, assets and activities; the lists collect ids and
     * numbers of the items the entry covers.
     */
    public static class InvoiceTodoEntry {

        public Long id;
        public String name;

        // Used for assets
        public String no;

        public List<Long> jobIds = new ArrayList<>();
        public List<Long> reportIds = new ArrayList<>();
        public List<Long> jobNos = new ArrayList<>();
        public List<Long> orderNos = new ArrayList<>();
        public List<String> assetNos = new ArrayList<>();
        public List<String> referenceNos = new ArrayList<>();

        public Date startTime;
        public Date endTime;
        /**
         * finished and priceComplete start true and only turn false by explicit assignment.
         */
        public boolean finished = true;
        public int price;
        public boolean priceComplete = true;
        public String currency;

        public InvoiceTodoEntry() {}

        public InvoiceTodoEntry(Long id, String name) {
            this.id = id;
            this.name = name;
        }

        public InvoiceTodoEntry(Long id, String name, String no) {
            this.id = id;
            this.name = name;
            this.no = no;
        }
    }

    public static class InvoiceAssetTodoEntry extends InvoiceTodoEntry {

        public List<InvoiceTodoEntry> activities = new ArrayList<>();

        public InvoiceAssetTodoEntry() {}

        public InvoiceAssetTodoEntry(Long id, String name, String no) {
            super(id, name, no);
        }

        /**
         * Returns the activity whose id equals activityId (null matches null), or appends and
         * returns a new one, so repeated calls with one id share an entry. An existing entry keeps
         * its name: calls with (5, "A") then (5, "B") give one entry named "A".
         */
        public InvoiceTodoEntry getOrCreateTodoForActivity(Long activityId, String activityName) {
            for (InvoiceTodoEntry entry : activities) {
                if (activityId != null && activityId.equals(entry.id)) {
                    return entry;
                } else if (activityId == null && entry.id == null) {
                    return entry;
                }
            }

            InvoiceTodoEntry entry = new InvoiceTodoEntry(activityId, activityName);
            activities.add(entry);
            return entry;
        }
    }

    /**
     * Inherits the project entry's activities and getOrCreateTodoForActivity, and adds lists of
     * projects and assets typed as plain InvoiceTodoEntry.
     */
    public static class InvoiceCustomerTodoEntry extends InvoiceProjectTodoEntry {

        public List<InvoiceTodoEntry> customerProjects = new ArrayList<>();
        public List<InvoiceTodoEntry> assets = new ArrayList<>();

        public InvoiceCustomerTodoEntry() {}

        public InvoiceCustomerTodoEntry(Long id, String name) {
            super(id, name);
        }
    }

    public static class InvoiceProjectTodoEntry extends InvoiceTodoEntry {

        public List<InvoiceTodoEntry> activities = new ArrayList<>();

        public InvoiceProjectTodoEntry() {}

        public InvoiceProjectTodoEntry(Long id, String name) {
            super(id, name);
        }

        /**
         * Same find-or-append rule as the asset version; both copies must change together to keep
         * matching consistent.
         */
        public InvoiceTodoEntry getOrCreateTodoForActivity(Long activityId, String activityName) {
            for (InvoiceTodoEntry entry : activities) {
                if (activityId != null && activityId.equals(entry.id)) {
                    return entry;
                } else if (activityId == null && entry.id == null) {
                    return entry;
                }
            }

            InvoiceTodoEntry entry = new InvoiceTodoEntry(activityId, activityName);
            activities.add(entry);
            return entry;
        }
    }
}
