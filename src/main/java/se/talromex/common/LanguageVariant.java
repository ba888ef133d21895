/*
 * Two constants with no fields; ordinal() follows declaration order.
 */
package se.talromex.common;

public enum LanguageVariant {

	TRANSPORTEQUIPMENT,
	MACHINERENTAL
	
}
