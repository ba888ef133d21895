/*
 * Six plain constants; reordering them changes each one's ordinal() value.
 */
package se.talromex.common;

public enum InvoiceDeliveryMethod {

	LETTER,
	EMAIL,
	SMS,
	EINVOICE,
	PRINTSERVICE,
	MANUAL
	
}
