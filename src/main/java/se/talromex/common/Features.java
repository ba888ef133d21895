/*
 * Names the feature keys that can be switched on, and maps each key to the permissions tied to it.
 * allFeatures lists every key, so a caller can loop over it and ask requiredPermission or
 * requiredGroupPermissions about each one. Both lookups compare the key with each constant in turn
 * and return null when nothing matches. Since the keys are distinct, the order of those checks
 * does not change the result. Adding a feature means adding a constant, listing it in allFeatures,
 * and deciding what both lookups return for it.
 */
package se.talromex.common;

public class Features {
    public static final String ORDERS = "orders";
    public static final String JOBS = "jobs";
    public static final String ROUTES = "routes";
    public static final String WORK_REPORTS = "work_reports";
    public static final String ABSENCE = "absence";
    public static final String FORMS = "forms";
    public static final String INVOICING = "invoicing";
    public static final String VEHICLES = "vehicles";
    public static final String ASSETS = "assets";
    public static final String LOCATION = "location";
    public static final String THINGS = "things";
    public static final String STAFF_LEDGER = "staff_ledger";
    public static final String ATTEST = "attest";
    public static final String TIMEBANK = "timebank";
    public static final String GEOFENCE = "geofence";
    public static final String DIFFERENTIATED_TARIFF = "differentiated_tariff";
    public static final String ACCOUNT_CODES = "account_codes";
    public static final String ACCOUNT_CODES_EXPORT = "account_codes_export";
    public static final String COST_CENTER = "cost_center";
    public static final String EXTERNAL_RESOURCES = "external_resources";
    public static final String SELDOM_USERS = "seldom_users";
    public static final String CONTRACTS = "contracts";

	/**
	 * Returns a new array on each call, holding all 22 feature constants once each. Because the
	 * array is new each time, a caller may change it without affecting anyone else.
	 */
	public static String[] allFeatures() {
        return new String[]{
                ORDERS, JOBS, ROUTES,
                WORK_REPORTS, ABSENCE,
                FORMS,
                INVOICING,
                VEHICLES, ASSETS, LOCATION, THINGS,
                STAFF_LEDGER, ATTEST, TIMEBANK, GEOFENCE,
                DIFFERENTIATED_TARIFF,
                ACCOUNT_CODES,
                ACCOUNT_CODES_EXPORT,
                COST_CENTER,
                EXTERNAL_RESOURCES,
                SELDOM_USERS,
                CONTRACTS
        };
    }

    /**
     * Each of the 22 keys maps to exactly one permission string. Several keys share the same
     * permission: work_reports, absence and attest all give "report_work", and location, geofence
     * and differentiated_tariff all give "location". A null or unknown key gives null, because the
     * constant is the receiver of equals.
     */
    public static String requiredPermission(String key) {
        if (ORDERS.equals(key)) return "view_orders";
        if (JOBS.equals(key)) return "view_jobs";
        if (ROUTES.equals(key)) return "view_routes";
        if (WORK_REPORTS.equals(key)) return "report_work";
        if (ABSENCE.equals(key)) return "report_work";
        if (FORMS.equals(key)) return "view_forms";
        if (INVOICING.equals(key)) return "invoicing";
        if (VEHICLES.equals(key)) return "view_vehicles";
        if (ASSETS.equals(key)) return "view_assets";
        if (LOCATION.equals(key)) return "location";
        if (GEOFENCE.equals(key)) return "location";
        if (THINGS.equals(key)) return "view_things";
        if (STAFF_LEDGER.equals(key)) return "staff_ledger";
        if (ATTEST.equals(key)) return "report_work";
        if (TIMEBANK.equals(key)) return "view_time_banks";
        if (DIFFERENTIATED_TARIFF.equals(key)) return "location";
        if (ACCOUNT_CODES.equals(key)) return "invoicing";
        if (ACCOUNT_CODES_EXPORT.equals(key)) return "invoicing";
        if (COST_CENTER.equals(key)) return "invoicing";
        if (EXTERNAL_RESOURCES.equals(key)) return "create_jobs";
        if (SELDOM_USERS.equals(key)) return "create_jobs";
        if (CONTRACTS.equals(key)) return "view_contracts";
        return null;
    }
    
    /**
     * Returns a new array of permission names for 17 of the 22 keys. Location, geofence,
     * differentiated_tariff, external_resources and seldom_users have no entry here, so they give
     * null, the same as a null or unknown key. A caller therefore can't tell those five apart from
     * an unknown key by this result alone. For example, "jobs" and "routes" both give create_jobs,
     * view_others_jobs and do_work.
     */
    public static String[] requiredGroupPermissions(String key) {
        if (ORDERS.equals(key)) return new String[]{"create_orders","view_others_orders"};
        if (JOBS.equals(key)) return new String[]{"create_jobs","view_others_jobs", "do_work"};
        if (ROUTES.equals(key)) return new String[]{"create_jobs","view_others_jobs", "do_work"};
        if (WORK_REPORTS.equals(key)) return new String[]{"do_work","view_work_reports"};
        if (ABSENCE.equals(key)) return new String[]{"do_work","view_work_reports"};
        if (FORMS.equals(key)) return new String[]{"do_work","create_jobs", "create_orders", "admin_forms"};
        if (INVOICING.equals(key)) return new String[]{"invoicing"};
        if (VEHICLES.equals(key)) return new String[]{"view_vehicles"};
        if (ASSETS.equals(key)) return new String[]{"view_assets","create_assets"};
        if (THINGS.equals(key)) return new String[]{"view_devices","admin_devices"};
        if (STAFF_LEDGER.equals(key)) return new String[]{"do_work","view_work_reports","alter_work_reports"};
        if (ATTEST.equals(key)) return new String[]{"attest_work_reports"};
        if (TIMEBANK.equals(key)) return new String[]{"view_time_bank","admin_time_bank"};
        if (ACCOUNT_CODES.equals(key)) return new String[]{"invoicing"};
        if (ACCOUNT_CODES_EXPORT.equals(key)) return new String[]{"invoicing"};
        if (COST_CENTER.equals(key)) return new String[]{"invoicing"};
        if (CONTRACTS.equals(key)) return new String[]{"admin_contracts","view_contracts"};
        return null;
    }
}
