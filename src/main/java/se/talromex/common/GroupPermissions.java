/*
 * Names the permission strings of a group and offers allPermissions to hand out the complete set
 * as an array. The constants are grouped by area with blank lines. The array literal in
 * allPermissions repeats each of the 57 constants once, in declaration order except that
 * VIEW_PRICING and PRICING are swapped.
 */
package se.talromex.common;

/**
 * Every constant is a compile-time String, so its value is copied into classes that use it; a
 * changed value reaches them only after recompiling, and permissions already recorded under the
 * old string no longer match.
 */
public class GroupPermissions {

	/**
	 * VIEW_OTHER_USERS uses other while VIEW_OTHERS_ORDERS, VIEW_OTHERS_JOBS and
	 * VIEW_OTHERS_RESERVATIONS use others, so permission strings cannot be built from one pattern.
	 */
	public static final String VIEW_OTHER_USERS = "view_other_users";
	public static final String INVITE = "invite";
	public static final String SEND_MESSAGES = "send_messages";
	public static final String SHARE = "share";

	public static final String ADMIN_MEMBERS = "admin_members";

	public static final String VIEW_OTHERS_ORDERS = "view_others_orders";
	public static final String CREATE_ORDERS = "create_orders";
	public static final String ADMIN_ORDERS = "admin_orders";
	public static final String CREATE_JOBS = "create_jobs";
	public static final String ADMIN_JOBS = "admin_jobs";
	public static final String DISPATCH = "dispatch";
	public static final String DO_WORK = "do_work";
	public static final String SCHEDULE_SELF = "schedule_self";
	public static final String VIEW_OTHERS_JOBS = "view_others_jobs";
	public static final String REPORT_FOR_OTHERS = "report_for_others";
	public static final String VIEW_WORK_REPORTS = "view_work_reports";
	public static final String ALTER_WORK_REPORTS = "alter_work_reports";
	public static final String ATTEST_WORK_REPORTS = "attest_work_reports";
	public static final String ATTEST_JOBS = "attest_jobs";

	public static final String INVOICED_AMOUNTS = "invoiced_amounts";
	/**
	 * PRICING and VIEW_PRICING are separate strings; allPermissions lists VIEW_PRICING first.
	 */
	public static final String PRICING = "pricing";
	public static final String VIEW_PRICING = "view_pricing";
	public static final String VIEW_CUSTOMERS = "view_customers";

	public static final String CREATE_CUSTOMERS = "create_customers";
	public static final String ADMIN_CUSTOMERS = "admin_customers";
	public static final String ADMIN_ARTICLES = "admin_articles";
	public static final String ADMIN_ACTIVITIES = "admin_activities";
	public static final String ADMIN_CATEGORIES = "admin_categories";
	public static final String ADMIN_PLACES = "admin_places";

	public static final String VIEW_VEHICLES = "view_vehicles";
	public static final String ADMIN_VEHICLES = "admin_vehicles";
	public static final String ADMIN_PHRASES = "admin_phrases";
	public static final String ADMIN_LABELS = "admin_labels";

	public static final String ADMIN_CLIENT_CONFIGURATIONS = "admin_client_configurations";
	public static final String ADMIN_MEMBER_ACCOUNTS = "admin_member_accounts";
	public static final String ADMIN_INTEGRATION = "admin_integration";

	public static final String ADMIN_ASSETS = "admin_assets";
	public static final String CREATE_ASSETS = "create_assets";
	public static final String VIEW_ASSETS = "view_assets";
	public static final String ALTER_ASSET_STATE = "alter_asset_state";
	public static final String DISPATCH_ASSETS = "dispatch_assets";

	public static final String INVOICING = "invoicing";

	public static final String ADMIN_ANNOUNCEMENTS = "admin_announcements";
	public static final String ADMIN_DEVICES = "admin_devices";

	public static final String VIEW_DEVICES = "view_devices";

	/**
	 * The string admin_customer_portal is also the value of
	 * GroupConfiguration.ADMIN_CUSTOMER_PORTAL, so the two cannot be told apart once mixed in one
	 * collection.
	 */
	public static final String ADMIN_CUSTOMER_PORTAL = "admin_customer_portal";
	public static final String VIEW_CUSTOMER_PORTAL = "view_customer_portal";
	public static final String ADMIN_FORMS = "admin_forms";

	public static final String VIEW_OTHERS_RESERVATIONS = "view_others_reservations";
	public static final String CREATE_RESERVATIONS = "create_reservations";
	public static final String ADMIN_RESERVATIONS = "admin_reservations";

	public static final String VIEW_TIME_BANK = "view_time_bank";
	public static final String ADMIN_TIME_BANK = "admin_time_bank";

	public static final String ADMIN_TEMPLATES = "admin_templates";
	public static final String VIEW_CONTRACTS = "view_contracts";
	public static final String ADMIN_CONTRACTS = "admin_contracts";

	/**
	 * A constant added after this must also be added by hand to the array in allPermissions, which
	 * is a literal and not built by reflection.
	 */
	public static final String PROTECTED_INFO = "protected_info";


	/**
	 * Get list of all permissions.
	 *
	 * @return Array with all permissions
	 */
	public static String[] allPermissions() {

		// A fresh array is built on every call, so a caller may sort or overwrite its copy without
		// affecting other callers; its length is 57.
		String[] perm = new String[] {
			VIEW_OTHER_USERS,
			INVITE,
			SEND_MESSAGES,
			SHARE,
			ADMIN_MEMBERS,
			VIEW_OTHERS_ORDERS,
			CREATE_ORDERS,
			ADMIN_ORDERS,
			CREATE_JOBS,
			ADMIN_JOBS,
			DISPATCH,
			DO_WORK,
			SCHEDULE_SELF,
			VIEW_OTHERS_JOBS,
			REPORT_FOR_OTHERS,
			VIEW_WORK_REPORTS,
			ALTER_WORK_REPORTS,
			ATTEST_WORK_REPORTS,
			ATTEST_JOBS,
			INVOICED_AMOUNTS,
			VIEW_PRICING,
			PRICING,
			VIEW_CUSTOMERS,
			CREATE_CUSTOMERS,
			ADMIN_CUSTOMERS,
			ADMIN_ARTICLES,
			ADMIN_ACTIVITIES,
			ADMIN_CATEGORIES,
			ADMIN_PLACES,
			VIEW_VEHICLES,
			ADMIN_VEHICLES,
			ADMIN_PHRASES,
			ADMIN_LABELS,
			ADMIN_CLIENT_CONFIGURATIONS,
			ADMIN_MEMBER_ACCOUNTS,
			ADMIN_INTEGRATION,
			ADMIN_ASSETS,
			CREATE_ASSETS,
			VIEW_ASSETS,
			ALTER_ASSET_STATE,
			DISPATCH_ASSETS,
			INVOICING,
			ADMIN_ANNOUNCEMENTS,
			ADMIN_DEVICES,
			VIEW_DEVICES,
			ADMIN_CUSTOMER_PORTAL,
			VIEW_CUSTOMER_PORTAL,
			ADMIN_FORMS,
			VIEW_OTHERS_RESERVATIONS,
			CREATE_RESERVATIONS,
			ADMIN_RESERVATIONS,
			VIEW_TIME_BANK,
			ADMIN_TIME_BANK,
			ADMIN_TEMPLATES,
			VIEW_CONTRACTS,
			ADMIN_CONTRACTS,
			PROTECTED_INFO
		};

		return perm;

	}

}
