package se.talromex.common;

/**
 * Permission identifiers as string constants. The string value is the identifier, so a field can
 * be renamed freely but changing a value changes which permission it names.
 */
public class Permissions {
	/**
	 * Each constant stands alone: nothing in this class makes one permission imply another. For
	 * example, ADMIN_TRIP_LOG does not include USE_TRIP_LOG here.
	 */
	public static final String LOCATION = "location"; // Share position
	public static final String VIEW_MAP = "view_map"; // View map and track position
	public static final String VIEW_OTHER_USERS = "view_other_users"; // View location of all other users
	public static final String VIEW_VEHICLES = "view_vehicles"; // View all vehicles
	public static final String VIEW_CUSTOMERS = "view_customers"; // View all customers
	public static final String VIEW_ARTICLES = "view_articles"; // View all articles
	public static final String VIEW_ASSETS = "view_assets"; // View all assets
	public static final String VIEW_ORDERS = "view_orders"; // View all orders
	public static final String CREATE_ORDERS = "create_orders"; // Create and find orders
	public static final String RECURRING_ORDERS = "recurring_orders"; // Create recurring orders
	public static final String VIEW_JOBS = "view_jobs"; // View all jobs
	public static final String CREATE_JOBS = "create_jobs"; // Create and find jobs
	public static final String VIEW_RESERVATIONS = "view_reservations"; // View all reservations
	public static final String CREATE_RESERVATIONS = "create_reservations"; // Create and find reservations
	public static final String REPORT_WORK = "report_work"; // Report work
	public static final String INVOICING = "invoicing"; // Invoicing
	public static final String VIEW_STATISTICS = "view_statistics"; // View statistics
	public static final String RECEIVE_MESSAGES = "receive_messages"; // Receive and show messages
	public static final String SEND_MESSAGES = "send_messages"; // Send messages
	public static final String CREATE_GROUP = "create_group"; // Create group chats
	public static final String CREATE_PUBLIC_GROUP = "create_public_group"; // Create public group chats
	public static final String SEND_INVITATION_EMAIL = "send_invitation_email"; // Send invitation email to new user
	public static final String PERMANENT_API_TOKEN = "permanent_api_token"; // Allow API calls with permanent token
	public static final String UPLOAD_DOCUMENTS = "upload_documents"; // Upload documents
	public static final String DOWNLOAD_DOCUMENTS = "download_documents"; // Download documents
	public static final String ROUTING = "routing"; // Enable routing
	public static final String VIEW_ROUTES = "view_routes"; // View routes
	public static final String CREATE_ROUTES = "create_routes"; // Create routes
	public static final String VIEW_FORMS = "view_forms"; // View forms
	public static final String CREATE_FORMS = "create_forms"; // Create forms
	public static final String USE_TRIP_LOG = "use_trip_log"; // Use trip log
	public static final String ADMIN_TRIP_LOG = "admin_trip_log"; // Administrate trip log
	public static final String ADVANCED_PRICING = "advanced_pricing"; // Advanced pricing model
	public static final String VIEW_THINGS = "view_things"; // View things
	public static final String STAFF_LEDGER = "staff_ledger"; // Staff ledger product
	public static final String VIEW_TIME_BANKS = "view_time_banks"; // View time banks
	public static final String ADMIN_TIME_BANKS = "admin_time_banks"; // Administrate time banks
	public static final String VIEW_CONTRACTS = "view_contracts"; // View contracts
	public static final String CREATE_CONTRACTS = "create_contracts"; // Create contracts
	
	/**
	 * From here on the constants are administration and server-level permissions. allPermissions
	 * lists them after the ones above, in the same order.
	 */
	public static final String ADMIN_USERS = "admin_users"; // Administrate users
	public static final String ADMIN_ACTIVITIES = "admin_activities"; // Administrate activities
	public static final String ADMIN_CATEGORIES = "admin_categories"; // Administrate categories
	public static final String ADMIN_CUSTOMERS = "admin_customers"; // Administrate customers
	public static final String ADMIN_CLIENT_CONFIGURATION = "admin_client_configuration"; // Administrate client configuration
	public static final String CREATE_USER = "create_user"; // Create user
	public static final String ASSIGN_CLIENT_CONFIGURATION = "assign_client_configuration"; // Assign client configuration to user
	public static final String ASSIGN_ROLES = "assign_roles"; // Assign roles to user
	public static final String ASSIGN_EXTENSION_SERVICES = "assign_extension_services"; // Assign extension services to user
	public static final String VIEW_ALL_DATA = "view_all_data"; // View all data
	public static final String EDIT_ALL_DATA = "edit_all_data"; // Edit all data, even fields that should be immutable
	public static final String IMPERSONATE = "impersonate"; // Log on as another user
	public static final String SEND_MESSAGE_TO_ALL = "send_message_to_all"; // Send message to all users
	public static final String ALTER_STATISTICS = "alter_statistics"; // Edit statistics
	public static final String RUN_MAINTENANCE = "run_maintenance"; // Run maintenance actions
	public static final String EDIT_CONFIGURATION = "edit_configuration"; // Edit server configuration
	public static final String ADMIN_CLIENT_APPLICATIONS = "admin_client_applications"; // Administrate client applications
	public static final String ADMIN_ROLES = "admin_roles"; // Administrate roles
	/**
	 * The field name has no underscore between EXTENSION and SERVICES, but the value does. Code
	 * that matches on the value must use admin_extension_services.
	 */
	public static final String ADMIN_EXTENSIONSERVICES = "admin_extension_services"; // Administrate extension services
	public static final String ADMIN_API_CONSUMERS = "admin_api_consumers"; // Administrate API consumers
	public static final String VIEW_CRASH_REPORTS = "view_crash_reports"; // View crash reports
	public static final String VIEW_LOG = "view_log"; // View server log
	public static final String DELETE_GROUPS = "delete_groups"; // Delete groups
	public static final String TESTING = "testing"; // Allow privileges for automated testing
	public static final String THINGS_ADMIN = "things_admin"; // Administrate things
	public static final String SCANIA_FMP = "scania_fmp";
	public static final String SCANIA_SEIP = "scania_seip";
	public static final String CREATE_EXTERNAL_RESOURCE = "create_external_resource"; // Create external resource

	/**
	 * Builds a new array on every call, so a caller may sort or change it without affecting other
	 * callers. It holds all 67 constants above, in declaration order and with no duplicates. A new
	 * constant that is not added here is left out of this list.
	 */
	public static String[] allPermissions() { 
		return new String[] { 
				LOCATION, VIEW_MAP, VIEW_OTHER_USERS, VIEW_VEHICLES, VIEW_CUSTOMERS, VIEW_ARTICLES, VIEW_ASSETS, VIEW_ORDERS, CREATE_ORDERS,
				RECURRING_ORDERS, VIEW_JOBS, CREATE_JOBS, VIEW_RESERVATIONS, CREATE_RESERVATIONS, REPORT_WORK, INVOICING, VIEW_STATISTICS,
				RECEIVE_MESSAGES, SEND_MESSAGES, CREATE_GROUP, CREATE_PUBLIC_GROUP, SEND_INVITATION_EMAIL, PERMANENT_API_TOKEN,
				UPLOAD_DOCUMENTS, DOWNLOAD_DOCUMENTS, ROUTING, VIEW_ROUTES, CREATE_ROUTES, VIEW_FORMS, CREATE_FORMS,
				USE_TRIP_LOG, ADMIN_TRIP_LOG, ADVANCED_PRICING, VIEW_THINGS, STAFF_LEDGER, VIEW_TIME_BANKS, ADMIN_TIME_BANKS, VIEW_CONTRACTS, CREATE_CONTRACTS,
				ADMIN_USERS, ADMIN_ACTIVITIES, ADMIN_CATEGORIES, ADMIN_CUSTOMERS, ADMIN_CLIENT_CONFIGURATION, CREATE_USER, ASSIGN_CLIENT_CONFIGURATION, ASSIGN_ROLES,
				ASSIGN_EXTENSION_SERVICES, VIEW_ALL_DATA, EDIT_ALL_DATA, IMPERSONATE, SEND_MESSAGE_TO_ALL, ALTER_STATISTICS, 
				RUN_MAINTENANCE, EDIT_CONFIGURATION, ADMIN_CLIENT_APPLICATIONS, ADMIN_ROLES, ADMIN_EXTENSIONSERVICES, 
				ADMIN_API_CONSUMERS, VIEW_CRASH_REPORTS, VIEW_LOG, 
				DELETE_GROUPS, TESTING, THINGS_ADMIN, SCANIA_FMP, SCANIA_SEIP, CREATE_EXTERNAL_RESOURCE 
		};
}
}
