/*
 * The lifecycle states of an asset, from initial to discarded.
 */
package se.talromex.common;

public enum AssetState {
    INITIAL, DRAFT, PROCURED, PREPARATION,	REPAIR, AVAILABLE, RESERVED, PROVISIONING, IN_USE, UNPROVISIONING, OUT_OF_ORDER, DISCARDED
}
