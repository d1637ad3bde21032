/*
 * Maps hardware model strings to known band products by loose, case-insensitive text matching,
 * with Unknown as the fallback for empty input or no match.
 */
package com.calrovia.plugin.ble.data;

public enum IProductModel {
    Unknown(""),
    Band6("LS410-B"),
    Band8("LS411-B"),
    Band7("LS412-B"),
    BandC1("LS460-B"),
    Band450("LS450"),
    Band453("LS453");

    private String model;

    public String getModel() {
        return model;
    }

    IProductModel(String value) {
        model = value;
    }

    public static IProductModel getProductModel(String productModel) {
        if (productModel == null || productModel.length() == 0) {
            return Unknown;
        }

        // Upper-casing is needed because contains is case-sensitive and every model string in the
        // table is upper case.
        String hardwareCode = productModel.toUpperCase();

        IProductModel[] products = IProductModel.values();

        for (IProductModel product : products) {
            // Unknown is skipped because its empty model is contained in every string. The first
            // match in declaration order wins, so "ls45" picks Band450 because "LS450" contains
            // "LS45".
            if (product != Unknown && (product.getModel().equalsIgnoreCase(hardwareCode)
                    || product.getModel().contains(hardwareCode) || hardwareCode.contains(product.getModel()))) {

                return product;
            }
        }
        return Unknown;
    }
}
