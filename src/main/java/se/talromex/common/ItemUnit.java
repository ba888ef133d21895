/*
 * Fourteen unit constants with no conversion factors between them.
 */
package se.talromex.common;

public enum ItemUnit {

    HOURS,
    KM,
    ITEMS,
    MONEY,
    DAY,
    MONTH,
    KG,
    GRAM,
    TON,
    METER,
    MM,
    M2,
    M3,
    LITRE

}
