/*
 * The modes that decide who must attest work under a contract.
 */
package se.talromex.common;

public enum ContractAttestMode {
    INDEPENDENT, CUSTOMER, CUSTOMER_OPTIONAL, CUSTOMER_FORCE, SUPPLIER, SUPPLIER_OPTIONAL, EITHER
}
