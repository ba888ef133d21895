/*
 * Eighteen plain constants naming integration operations; the comma after FAIL is legal and adds
 * none.
 */
package se.talromex.common;

public enum IntegrationAction {

	VERIFY_CONNECTION,
	
	CREATE_CUSTOMER,
	UPDATE_CUSTOMER,
	CREATE_INVOICE,
	UPDATE_INVOICE,
	CREATE_ARTICLE,
	UPDATE_ARTICLE,
	UPDATE_REPORT,
	READ_ASSET,
	CREATE_ASSET,
	UPDATE_ASSET,
	UPDATE_ASSET_LOCATION,
	READ_USER,
	CREATE_USER,
	UPDATE_USER,
	
	READ_ORDER,
	
	AUTHENTICATE,
	FAIL,
	
}
