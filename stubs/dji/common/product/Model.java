/*
 * Stand-in for the drone SDK's dji.common.product.Model (dji-sdk-provided 4.16.4): the product
 * models the code names, and the one the stand-in aircraft is.
 */
package dji.common.product;

public enum Model {
    MAVIC_MINI,
    DJI_MINI_2,
    DJI_MINI_SE
}
