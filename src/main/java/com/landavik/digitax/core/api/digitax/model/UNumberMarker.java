package com.landavik.digitax.core.api.digitax.model;

/**
 * Empty class with no members.
 */
public class UNumberMarker {
}
