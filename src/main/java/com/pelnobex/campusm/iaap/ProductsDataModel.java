/*
 * A mutable holder with getters and setters and no logic. It is returned by ProductsDataHelper's
 * lookups, and IaapGeoLocationHelper sends its instance id to a product page.
 */
package com.pelnobex.campusm.iaap;

/** One product screen: its instance id (0 = not set), name, page URL and config JSON. */
public class ProductsDataModel {
    /**
     * A model that never had an id set reports 0, which IaapGeoLocationHelper passes to the page
     * as the string "0".
     */
    private int productInstanceId = 0;
    private String productName;
    private String productUrl;
    private String productConfig;

    public int getProductInstanceId() { return productInstanceId; }
    public void setProductInstanceId(int productInstanceId) { this.productInstanceId = productInstanceId; }
    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }
    public String getProductUrl() { return productUrl; }
    public void setProductUrl(String productUrl) { this.productUrl = productUrl; }
    public String getProductConfig() { return productConfig; }
    public void setProductConfig(String productConfig) { this.productConfig = productConfig; }
}
