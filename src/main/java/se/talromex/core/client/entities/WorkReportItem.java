/*
 * A serializable line item on a work report that holds both article defaults and values set on the
 * row itself. actualUnitPrice and actualInvoicedAmount return the row's own value when it is set
 * and fall back to the article price or the plain amount otherwise. Through PricingItem, a pricing
 * step writes into articleUnitPrice only, so a price typed on the row keeps priority. empty()
 * tells whether the row carries any user-entered data.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import se.talromex.common.PricingItem;

public class WorkReportItem implements Serializable, PricingItem {

    private static final long serialVersionUID = 1L;

    private Long id;

    /**
     * A random UUID is made for each new instance, so even an unsaved item has a distinct
     * identifier; setUuid replaces it, for example with a stored value.
     */
    private String uuid = UUID.randomUUID().toString();
    
    private Long workReportId;

    private Long jobId;
    private Long jobNo;
    
    private Long articleId;
    private String articleNo;
    /**
     * The article* fields hold defaults taken from the article; unitPrice and unitCost, when not
     * null, override them.
     */
    private Double articleUnitPrice;
    private Double articleUnitCost;
    private String articleDescription;
    /**
     * New items start with articleInvoiced set to true; only an explicit setArticleInvoiced(false)
     * clears it.
     */
    private boolean articleInvoiced = true;

    private String unit;
    
    private String description;
    private Double amount;
    
    /**
     * When null, actualInvoicedAmount falls back to amount.
     */
    private Double invoicedAmount;
    private Double unitPrice;
    private Double unitCost;
    private String currency;
    
    /**
     * A locked item is never reported as empty by empty().
     */
    private boolean locked;
    private Long invoiceId;
    private Date invoicedTimeStamp;
    private Date attestedTimeStamp;

    private Date deliveryDate;
    private Long deliveredById;
    /**
     * This is a nullable Boolean, so it can be true, false or unset.
     */
    private Boolean delivered;

    private boolean addOn;
    private boolean workHours;
    private boolean expense;

    /**
     * Returns true only if the description is null, blank, or exactly equal to the article
     * description, and both amount and invoicedAmount are null, and the item is not locked. For
     * example, description "Labour" with articleDescription "Labour", no amounts and unlocked
     * gives true. Setting amount to 2.0 makes it false. The equality check is exact, so "Labour "
     * against "Labour" counts as changed, even though a blank description counts as empty.
     */
    public boolean empty() {
        return (description == null || description.trim().length() == 0 ||
                (articleDescription != null && articleDescription.equals(description))) &&
               amount == null && invoicedAmount == null && !locked;
    }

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

    public Long getWorkReportId() {
        return workReportId;
    }
    
    public void setWorkReportId(Long workReportId) {
        this.workReportId = workReportId;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public Long getJobNo() {
        return jobNo;
    }

    public void setJobNo(Long jobNo) {
        this.jobNo = jobNo;
    }

    public Long getArticleId() {
        return articleId;
    }

    public void setArticleId(Long articleId) {
        this.articleId = articleId;
    }

    public String getArticleNo() {
        return articleNo;
    }

    public void setArticleNo(String articleNo) {
        this.articleNo = articleNo;
    }

    public Double getArticleUnitPrice() {
        return articleUnitPrice;
    }

    public void setArticleUnitPrice(Double articleUnitPrice) {
        this.articleUnitPrice = articleUnitPrice;
    }

    public Double getArticleUnitCost() {
        return articleUnitCost;
    }

    public void setArticleUnitCost(Double articleUnitCost) {
        this.articleUnitCost = articleUnitCost;
    }

    public String getArticleDescription() {
        return articleDescription;
    }

    public void setArticleDescription(String articleDescription) {
        this.articleDescription = articleDescription;
    }

    public boolean isArticleInvoiced() {
        return articleInvoiced;
    }

    public void setArticleInvoiced(boolean articleInvoiced) {
        this.articleInvoiced = articleInvoiced;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public Double getInvoicedAmount() {
        return invoicedAmount;
    }

    public void setInvoicedAmount(Double invoicedAmount) {
        this.invoicedAmount = invoicedAmount;
    }

    /**
     * With amount 3.0 and invoicedAmount null this gives 3.0; with invoicedAmount 2.5 it gives
     * 2.5. It is null if both are null.
     */
    public Double actualInvoicedAmount() {
        return invoicedAmount == null ? amount : invoicedAmount;
    }

    public Double getUnitPrice() {
        return unitPrice;
    }

    /**
     * The row's own price wins over the article price. With unitPrice null and articleUnitPrice
     * 100.0 the result is 100.0, and it is null only if both are null.
     */
    public Double actualUnitPrice() {
        return unitPrice == null ? articleUnitPrice : unitPrice;
    }

    public void setUnitPrice(Double unitPrice) {
        this.unitPrice = unitPrice;
    }

    @Override
    public void setUnitPriceFromPricing(Double unitPrice) {
        setArticleUnitPrice(unitPrice);
    }

    public Double getUnitCost() {
        return unitCost;
    }

    public void setUnitCost(Double unitCost) {
        this.unitCost = unitCost;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }


    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public Long getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(Long invoiceId) {
        this.invoiceId = invoiceId;
    }

    public Date getInvoicedTimeStamp() {
        return invoicedTimeStamp;
    }

    public void setInvoicedTimeStamp(Date invoicedTimeStamp) {
        this.invoicedTimeStamp = invoicedTimeStamp;
    }

    public Date getAttestedTimeStamp() {
        return attestedTimeStamp;
    }

    public void setAttestedTimeStamp(Date attestedTimeStamp) {
        this.attestedTimeStamp = attestedTimeStamp;
    }


    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }


    public Long getDeliveredById() {
        return deliveredById;
    }

    public void setDeliveredById(Long deliveredById) {
        this.deliveredById = deliveredById;
    }

    public Boolean getDelivered() {
        return delivered;
    }

    public void setDelivered(Boolean delivered) {
        this.delivered = delivered;
    }

    public boolean isAddOn() {
        return addOn;
    }

    public void setAddOn(boolean addOn) {
        this.addOn = addOn;
    }

    public boolean isWorkHours() {
        return workHours;
    }

    public void setWorkHours(boolean workHours) {
        this.workHours = workHours;
    }

    public boolean isExpense() {
        return expense;
    }

    public void setExpense(boolean expense) {
        this.expense = expense;
    }

}
