/*
 * An article for work reports: number, unit, description, default and per-price-list unit prices,
 * VAT, sales accounts and flags. applyToItem copies these onto a WorkReportItem, choosing the
 * price list's price when one matches, and merges the article's description into the item's free
 * text. Two articles are equal by id when both have one; otherwise they are compared by a random
 * uuid assigned at construction. hashCode is constant so it stays consistent with that rule.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import se.talromex.common.ItemUnit;

public class Article implements Serializable {

    public Article() {
    }
    
    /**
     * With a null priceListId or a null price list only the default unitPrice is used. The
     * description merge must run before setArticleDescription, because it compares against the
     * item's previous article description.
     */
    public void applyToItem(WorkReportItem item, Long priceListId) {
        // Apply default price
        item.setArticleUnitPrice(unitPrice);
        
        // Apply other pricelist price
        if (priceListId != null && getPrices() != null) {
            // The first price whose list id matches wins, and the loop stops there; with no match
            // the default stays. Example: unitPrice 100 and prices [list 3 → 80] give 80 for
            // priceListId 3 and 100 for priceListId 4.
            for (Price p : getPrices()) {
                if (priceListId.equals(p.getPriceListId())) {
                    item.setArticleUnitPrice(p.getUnitPrice());
                    break;
                }
            }
        }
        
        item.setArticleId(id);
        item.setArticleNo(articleNo);
        
        // Empty item text, or text equal to the old article description, is replaced by the new
        // description. When the article has no description, other non-empty text is left as it is.
        if (item.getDescription() == null || item.getDescription().length() == 0 || item.getDescription().equals(item.getArticleDescription())) {
            item.setDescription(description);
        } else if (item.getArticleDescription() != null && description != null) {
            // Every occurrence of the old article description in the item text is swapped, and the
            // caller's additions are kept: old "Bolt", text "Bolt M8", new "Screw" gives "Screw
            // M8". Text that doesn't contain the old description is unchanged.
            item.setDescription(item.getDescription().replace(item.getArticleDescription(), description));
        } else if (item.getArticleDescription() == null && description != null) {
            // The item had free text but no previous article, so the description is put in front:
            // text " extra " with "Screw" gives "Screw extra".
            item.setDescription(description + " " + item.getDescription().trim());
        } else if (description != null) {
            item.setDescription(description);
        }
        
        // Records the description just applied, so the next applyToItem can recognise it in the
        // item text and replace it.
        item.setArticleDescription(description);
        item.setArticleInvoiced(invoiced);
        item.setUnit(unit);
        item.setWorkHours(workHours);
        item.setAddOn(addOn);
    }
    
    /**
     * Each new instance gets a fresh random uuid, which gives it an identity for equals before an
     * id exists; setUuid overwrites it.
     */
    private String uuid = UUID.randomUUID().toString();
    private Long id;

    private int version;
    private Date lastModified;

    // The entity belongs to a group
    private Long groupId;
    
    private String groupUuid;
    
    private Long creatorId;

    private String articleNo;
    
    /**
     * Stored as the enum constant's name string, not the enum itself.
     */
    private String unit = ItemUnit.ITEMS.name();

    private String description;

    private Double unitPrice;

    private Integer vat;

    /**
     * invoiced, invoicedAmountSpecified and active start true; the other boolean flags start
     * false.
     */
    private boolean invoiced = true;
    
    private boolean invoicedAmountSpecified = true;

    private boolean active = true;

    private boolean selectableForJobs;

    private boolean selectableForReports;
    
    private List<String> barCodes;

    // Alternative pricing
    private List<Price> prices = new ArrayList<>();
    
    private boolean pricedByWeight;

    private boolean pricedByDistance;
    
    private boolean addOn;
    
    private boolean workHours;
    
    private boolean expense;
    
    private boolean deleted;

    private String salesAccount;
    
    private String salesAccountDomestic;
    
    private String salesAccountDomesticVat;
    
    private String salesAccountExport;
    
    private String salesAccountReversedVat;
    
    private String meta;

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

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getGroupUuid() {
        return groupUuid;
    }

    public void setGroupUuid(String groupUuid) {
        this.groupUuid = groupUuid;
    }
    
    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public String getArticleNo() {
        return articleNo;
    }

    public void setArticleNo(String articleNo) {
        this.articleNo = articleNo;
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

    public Double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(Double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public Integer getVat() {
        return vat;
    }

    public void setVat(Integer vat) {
        this.vat = vat;
    }

    public boolean isInvoiced() {
        return invoiced;
    }

    public void setInvoiced(boolean invoiced) {
        this.invoiced = invoiced;
    }

    public boolean isInvoicedAmountSpecified() {
        return invoicedAmountSpecified;
    }

    public void setInvoicedAmountSpecified(boolean invoicedAmountSpecified) {
        this.invoicedAmountSpecified = invoicedAmountSpecified;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isSelectableForJobs() {
        return selectableForJobs;
    }

    public void setSelectableForJobs(boolean selectableForJobs) {
        this.selectableForJobs = selectableForJobs;
    }

    public boolean isSelectableForReports() {
        return selectableForReports;
    }

    public void setSelectableForReports(boolean selectableForReports) {
        this.selectableForReports = selectableForReports;
    }

    public List<String> getBarCodes() {
        return barCodes;
    }

    public void setBarCodes(List<String> barCodes) {
        this.barCodes = barCodes;
    }

    public List<Price> getPrices() {
        return prices;
    }

    public void setPrices(List<Price> prices) {
        this.prices = prices;
    }

    public boolean isPricedByWeight() {
        return pricedByWeight;
    }

    public void setPricedByWeight(boolean pricedByWeight) {
        this.pricedByWeight = pricedByWeight;
    }

    public boolean isPricedByDistance() {
        return pricedByDistance;
    }

    public void setPricedByDistance(boolean pricedByDistance) {
        this.pricedByDistance = pricedByDistance;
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

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getSalesAccount() {
        return salesAccount;
    }

    public void setSalesAccount(String salesAccount) {
        this.salesAccount = salesAccount;
    }

    public String getSalesAccountDomestic() {
        return salesAccountDomestic;
    }

    public void setSalesAccountDomestic(String salesAccountDomestic) {
        this.salesAccountDomestic = salesAccountDomestic;
    }

    public String getSalesAccountDomesticVat() {
        return salesAccountDomesticVat;
    }

    public void setSalesAccountDomesticVat(String salesAccountDomestic_vat) {
        this.salesAccountDomesticVat = salesAccountDomestic_vat;
    }

    public String getSalesAccountExport() {
        return salesAccountExport;
    }

    public void setSalesAccountExport(String salesAccountExport) {
        this.salesAccountExport = salesAccountExport;
    }

    public String getSalesAccountReversedVat() {
        return salesAccountReversedVat;
    }

    public void setSalesAccountReversedVat(String salesAccountReversedVat) {
        this.salesAccountReversedVat = salesAccountReversedVat;
    }
    
    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    /**
     * Because the hash is constant, all articles share one bucket, and hash sets and maps of
     * articles slow to a linear scan.
     */
    @Override
    public int hashCode() {
        // A constant, since equals may match articles by id or by uuid and an id may be assigned
        // later; hashing either field could give equal articles different hash codes.
        return 0;
    }

    /**
     * Ids are compared when both are set or when either uuid is null; otherwise uuids are
     * compared. Examples: ids 5 and 5 with different uuids are equal; a null id and id 5 with the
     * same uuid are equal; two null ids with different uuids are not equal.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Article)) {
            return false;
        }

        Article other = (Article) object;
        if (this.id != null && other.id != null
                || this.uuid == null
                || other.uuid == null) {
            // Null-safe id comparison: two null ids are equal, and null never equals a non-null
            // id.
            return (this.id != null || other.id == null)
                    && (this.id == null || this.id.equals(other.id));
        }

        return this.uuid.equals(other.uuid);
    }

    @Override
    public String toString() {
        return "Article{" + "id=" + id + '}';
    }
}
