/*
 * Nine constants with no transition rules; ordinal() follows declaration order.
 */
package se.talromex.common;

public enum InvoiceState {

	DRAFT,
	INCOMPLETE,
	PENDING,
	QUEUED,
	TRANSFERRED,
	SENT,
	FINISHED,
	CANCELED,
	ERROR
	
}
