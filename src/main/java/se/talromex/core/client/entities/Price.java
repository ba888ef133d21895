/*
 * Plain serializable data holder with nothing but getters and setters and no validation or
 * arithmetic. It carries two nullable Long identifiers, four double amounts that read as 0 until
 * they are set, and a currency string that stays null until it is set.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;

public class Price implements Serializable {
    private Long priceListId;
    private Long articleId;
    /**
     * These four doubles are primitives, so "not set" cannot be told apart from a real zero.
     */
    private double unitPrice;
    private double minAmount;
    private double minWeight;
    private double minDistance;
    private String currency;

    public double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public double getMinAmount() {
        return minAmount;
    }

    public void setMinAmount(double minAmount) {
        this.minAmount = minAmount;
    }

    public double getMinWeight() {
        return minWeight;
    }

    public void setMinWeight(double minWeight) {
        this.minWeight = minWeight;
    }

    public double getMinDistance() {
        return minDistance;
    }

    public void setMinDistance(double minDistance) {
        this.minDistance = minDistance;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Long getArticleId() {
        return articleId;
    }

    public void setArticleId(Long articleId) {
        this.articleId = articleId;
    }

    public Long getPriceListId() {
        return priceListId;
    }

    public void setPriceListId(Long priceListId) {
        this.priceListId = priceListId;
    }
}
