// Stand-in for the shop's product catalogue as the store keeps it (its console): the 15 one-time products
// ShopActivity asks for, each with a title, description and price in euros. BillingClient answers from it.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.Currency;

final class StoreCatalogue {

    private static final String CURRENCY = "EUR";

    // product id, title, description, price in micros
    private static final Object[][] PRODUCTS = {
            {"maven_enable_copilot_video_recording", "Copilot", "Video recording with the copilot.", 4_990_000L},
            {"maven_enable_vr_mode", "VR mode", "The camera view in a VR headset.", 3_990_000L},
            {"maven_enable_full_waypoint_mission", "Waypoint missions", "Missions of any length, above-ground altitudes, 3D preview and KML export.", 9_990_000L},
            {"maven_enable_all", "All features", "Copilot, VR mode and waypoint missions.", 14_990_000L},
            {"maven_upgrade_vr_to_all", "All features (VR owned)", "Copilot and waypoint missions for VR mode owners.", 11_990_000L},
            {"maven_upgrade_copilot_to_all", "All features (copilot owned)", "VR mode and waypoint missions for copilot owners.", 10_990_000L},
            {"maven_upgrade_waypoint_to_all", "All features (waypoints owned)", "Copilot and VR mode for waypoint mission owners.", 6_990_000L},
            {"maven_upgrade_vr_waypoint_to_all", "All features (VR and waypoints owned)", "Copilot for VR mode and waypoint mission owners.", 4_490_000L},
            {"maven_upgrade_copilot_waypoint_to_all", "All features (copilot and waypoints owned)", "VR mode for copilot and waypoint mission owners.", 3_490_000L},
            {"maven_upgrade_copilot_vr_to_all", "All features (copilot and VR owned)", "Waypoint missions for copilot and VR mode owners.", 8_990_000L},
            {"enable_copilot_video_recording", "Copilot lite", "Video recording with the copilot (earlier edition).", 2_990_000L},
            {"enable_vr_mode", "VR mode lite", "The camera view in a VR headset (earlier edition).", 1_990_000L},
            {"maven_upgrade_vr_lite_to_all", "All features (VR lite owned)", "Copilot and waypoint missions for VR mode lite owners.", 10_990_000L},
            {"maven_upgrade_copilot_lite_to_all", "All features (copilot lite owned)", "VR mode and waypoint missions for copilot lite owners.", 9_990_000L},
            {"maven_upgrade_copilot_vr_lite_to_all", "All features (copilot and VR lite owned)", "Waypoint missions for copilot and VR mode lite owners.", 7_990_000L},
    };

    private StoreCatalogue() {
    }

    /** The details of a catalogue product, or null when the catalogue has no such product of that type. */
    static ProductDetails productDetails(String packageName, String productId, String productType) {
        // Only one-time products are kept here, so a query for any other type finds nothing, and
        // so does an id that is not in PRODUCTS.
        if (!BillingClient.ProductType.INAPP.equals(productType)) {
            return null;
        }
        for (Object[] product : PRODUCTS) {
            if (product[0].equals(productId)) {
                return details(packageName, product);
            }
        }
        return null;
    }

    private static ProductDetails details(String packageName, Object[] product) {
        long micros = (Long) product[3];
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(CURRENCY));
        try {
            JSONObject offer = new JSONObject();
            offer.put("priceAmountMicros", micros);
            offer.put("priceCurrencyCode", CURRENCY);
            // Micros become euros, so 4_990_000 turns into 4.99, written in the default locale's
            // currency format.
            offer.put("formattedPrice", format.format(micros / 1_000_000.0));
            JSONObject json = new JSONObject();
            json.put("productId", product[0]);
            json.put("type", BillingClient.ProductType.INAPP);
            json.put("title", product[1]);
            json.put("name", product[1]);
            json.put("description", product[2]);
            json.put("packageName", packageName);
            json.put("oneTimePurchaseOfferDetails", offer);
            return new ProductDetails(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
