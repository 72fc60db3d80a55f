/*
 * Mutable static branding text: company names, product name and help link; WorkingFolder builds
 * its default paths from SHORT_COMPANY_NAME.
 */
package com.zenrelix.ascema.managercore;

public class BrandingStrings {
    public static String SHORT_COMPANY_NAME = "examplevendor";
    public static String COMPANY_NAME = "ExampleVendor";
    public static String PRODUCT_NAME = "ExampleVendor Data Discovery";
    public static String HELP_URL = "https://docs.vendor.example/datadiscovery/latest/";
}
