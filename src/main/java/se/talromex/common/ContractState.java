/*
 * The states a contract moves through, from draft to deleted.
 */
package se.talromex.common;

public enum ContractState {
    DRAFT, SENT, CLAIMED, ACCEPTED, REJECTED, DELETED
}
