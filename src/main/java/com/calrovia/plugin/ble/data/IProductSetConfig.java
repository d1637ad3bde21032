/*
 * Derives feature settings from a model string via IProductModel.getProductModel, so any string
 * that loosely matches a model gets that model's settings.
 */
package com.calrovia.plugin.ble.data;

public class IProductSetConfig {

    public static boolean isNewBand(String productModel) {
        IProductModel product = IProductModel.getProductModel(productModel);

        if (product == IProductModel.Band7 || IProductModel.Band8 == product) {
            return true;

        } else {
            return false;
        }
    }

    public static int configWeatherSetting(String productModel) {
        IProductModel product = IProductModel.getProductModel(productModel);

        if (product == IProductModel.Unknown) {
            // Unrecognised models get 0xA6; every recognised model, with no exceptions, gets 0x31.
            return 0xA6;
        } else {
            return 0x31;
        }

    }

    public static boolean isSupportMultiDialSetting(String productModel) {
        IProductModel product = IProductModel.getProductModel(productModel);
        // As a result, only Band8, Band7, BandC1 and Band450 return true.
        if (product == IProductModel.Unknown || product == IProductModel.Band6 || product == IProductModel.Band453) {
            return false;
        } else {
            return true;
        }
    }
}
