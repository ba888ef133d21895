/*
 * Lets pricing code read an item's currency and set its unit price.
 */
package se.talromex.common;

public interface PricingItem {
	public String getCurrency();
	public void setUnitPriceFromPricing(Double pricing);
}
