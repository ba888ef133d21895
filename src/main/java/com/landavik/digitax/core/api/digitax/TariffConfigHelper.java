/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.landavik.digitax.core.api.digitax;

public class TariffConfigHelper {
}
