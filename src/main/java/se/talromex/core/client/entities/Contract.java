/*
 * Holds one contract record that refers to a customer group and a supplier group, as a
 * serializable bean. It carries identity (a numeric id plus a random uuid string), a version
 * counter and a modification date, a state and a title. For each side it also keeps the group
 * reference and the time and user of acceptance and of deletion. Further fields link to a
 * supplier-side customer and project, carry names, a description, an attest mode, an email address
 * and a token, and point at the contract this one replaces or is replaced by. Apart from equals,
 * hashCode and toString, every method reads or writes a single field with no checks.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

@SuppressWarnings("serial")
public class Contract implements Serializable {

    /**
     * Numeric id, null until assigned; while it is null on either side, equals falls back to
     * comparing uuids.
     */
    private Long id;
    /**
     * Each new instance gets a fresh random UUID string, so two independently built contracts
     * without ids are unequal unless setUuid copies one uuid onto the other.
     */
    private String uuid = UUID.randomUUID().toString();
    /**
     * Primitive, so it starts at 0 rather than null; nothing in this class changes it except the
     * setter.
     */
    private int version;
    private Date lastModified;
    private String state;
    private String title;

    /**
     * Customer side: the group as both id and uuid, plus a timestamp paired with a user id for
     * acceptance and again for deletion; each setter changes one field, so a caller sets the pairs
     * together.
     */
    private Long customerGroupId;
    private String customerGroupUuid;
    private Date customerAcceptedTimeStamp;
    private Long customerAcceptedUserId;
    private Date customerDeletedTimeStamp;
    private Long customerDeletedUserId;

    /**
     * The supplier side mirrors the customer fields one for one.
     */
    private Long supplierGroupId;
    private String supplierGroupUuid;
    private Date supplierAcceptedTimeStamp;
    private Long supplierAcceptedUserId;
    private Date supplierDeletedTimeStamp;
    private Long supplierDeletedUserId;

    /**
     * Optional links to a customer and a project on the supplier side, each as id and uuid, with
     * the mapping held as a plain string.
     */
    private Long supplierCustomerId;
    private String supplierCustomerUuid;
    private Long supplierCustomerProjectId;
    private String supplierCustomerProjectUuid;
    private String supplierCustomerProjectMapping;

    private String customerName;
    private String supplierName;
    private String description;
    private String attestMode;
    private String toEmailAddress;
    private String token;
    /**
     * Ids of the contract this one replaces and of the contract replacing it; each setter changes
     * only this object, so any matching link on the other contract is set separately.
     */
    private Long replacesContractId;
    private Long replacedByContractId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Returns the stored Date object itself, so mutating the returned value changes this
     * contract's timestamp too.
     */
    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Long getCustomerGroupId() {
        return customerGroupId;
    }

    public void setCustomerGroupId(Long customerGroupId) {
        this.customerGroupId = customerGroupId;
    }

    public String getCustomerGroupUuid() {
        return customerGroupUuid;
    }

    public void setCustomerGroupUuid(String customerGroupUuid) {
        this.customerGroupUuid = customerGroupUuid;
    }

    public Date getCustomerAcceptedTimeStamp() {
        return customerAcceptedTimeStamp;
    }

    public void setCustomerAcceptedTimeStamp(Date customerAcceptedTimeStamp) {
        this.customerAcceptedTimeStamp = customerAcceptedTimeStamp;
    }

    public Long getCustomerAcceptedUserId() {
        return customerAcceptedUserId;
    }

    public void setCustomerAcceptedUserId(Long customerAcceptedUserId) {
        this.customerAcceptedUserId = customerAcceptedUserId;
    }

    public Date getCustomerDeletedTimeStamp() {
        return customerDeletedTimeStamp;
    }

    public void setCustomerDeletedTimeStamp(Date customerDeletedTimeStamp) {
        this.customerDeletedTimeStamp = customerDeletedTimeStamp;
    }

    public Long getCustomerDeletedUserId() {
        return customerDeletedUserId;
    }

    public void setCustomerDeletedUserId(Long customerDeletedUserId) {
        this.customerDeletedUserId = customerDeletedUserId;
    }

    public Long getSupplierGroupId() {
        return supplierGroupId;
    }

    public void setSupplierGroupId(Long supplierGroupId) {
        this.supplierGroupId = supplierGroupId;
    }

    public String getSupplierGroupUuid() {
        return supplierGroupUuid;
    }

    public void setSupplierGroupUuid(String supplierGroupUuid) {
        this.supplierGroupUuid = supplierGroupUuid;
    }

    public Date getSupplierAcceptedTimeStamp() {
        return supplierAcceptedTimeStamp;
    }

    public void setSupplierAcceptedTimeStamp(Date supplierAcceptedTimeStamp) {
        this.supplierAcceptedTimeStamp = supplierAcceptedTimeStamp;
    }

    public Long getSupplierAcceptedUserId() {
        return supplierAcceptedUserId;
    }

    public void setSupplierAcceptedUserId(Long supplierAcceptedUserId) {
        this.supplierAcceptedUserId = supplierAcceptedUserId;
    }

    public Date getSupplierDeletedTimeStamp() {
        return supplierDeletedTimeStamp;
    }

    public void setSupplierDeletedTimeStamp(Date supplierDeletedTimeStamp) {
        this.supplierDeletedTimeStamp = supplierDeletedTimeStamp;
    }

    public Long getSupplierDeletedUserId() {
        return supplierDeletedUserId;
    }

    public void setSupplierDeletedUserId(Long supplierDeletedUserId) {
        this.supplierDeletedUserId = supplierDeletedUserId;
    }

    public Long getSupplierCustomerId() {
        return supplierCustomerId;
    }

    public void setSupplierCustomerId(Long supplierCustomerId) {
        this.supplierCustomerId = supplierCustomerId;
    }

    public String getSupplierCustomerUuid() {
        return supplierCustomerUuid;
    }

    public void setSupplierCustomerUuid(String supplierCustomerUuid) {
        this.supplierCustomerUuid = supplierCustomerUuid;
    }

    public Long getSupplierCustomerProjectId() {
        return supplierCustomerProjectId;
    }

    public void setSupplierCustomerProjectId(Long supplierCustomerProjectId) {
        this.supplierCustomerProjectId = supplierCustomerProjectId;
    }

    public String getSupplierCustomerProjectUuid() {
        return supplierCustomerProjectUuid;
    }

    public void setSupplierCustomerProjectUuid(String supplierCustomerProjectUuid) {
        this.supplierCustomerProjectUuid = supplierCustomerProjectUuid;
    }

    public String getSupplierCustomerProjectMapping() {
        return supplierCustomerProjectMapping;
    }

    public void setSupplierCustomerProjectMapping(String supplierCustomerProjectMapping) {
        this.supplierCustomerProjectMapping = supplierCustomerProjectMapping;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAttestMode() {
        return attestMode;
    }

    public void setAttestMode(String attestMode) {
        this.attestMode = attestMode;
    }

    public String getToEmailAddress() {
        return toEmailAddress;
    }

    public void setToEmailAddress(String toEmailAddress) {
        this.toEmailAddress = toEmailAddress;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Long getReplacesContractId() {
        return replacesContractId;
    }

    public void setReplacesContractId(Long replacesContractId) {
        this.replacesContractId = replacesContractId;
    }

    public Long getReplacedByContractId() {
        return replacedByContractId;
    }

    public void setReplacedByContractId(Long replacedByContractId) {
        this.replacedByContractId = replacedByContractId;
    }

    @Override
    public int hashCode() {
        // Constant, because equals may match by id or by uuid, so no single field hashes consistently.
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        // instanceof is false for null as well as for other types, so both cases return false
        // here.
        if (!(object instanceof Contract)) {
            return false;
        }
        Contract other = (Contract) object;
        // Without ids on both sides, compare by uuid when both have one.
        if ((id == null || other.id == null) && uuid != null && other.uuid != null) {
            return uuid.equals(other.uuid);
        }
        // Reached when both ids are set or a uuid is null: equal only if both ids are null or they
        // are equal. Example: ids 5 and 5 with uuids a and b give true, because ids decide once
        // both exist, while ids null and 7 with uuids a and a give true through the uuid branch.
        return !((id == null && other.id != null) || (id != null && !id.equals(other.id)));
    }

    @Override
    public String toString() {
        // Prints only the id, so every contract without an id prints as Contract{id=null}.
        return "Contract{id=" + id + "}";
    }
}
