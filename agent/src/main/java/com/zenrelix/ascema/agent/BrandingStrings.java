/*
 * Static branding names; the short one is passed to the working-folder settings and shown in usage
 * help.
 */
package com.zenrelix.ascema.agent;

public class BrandingStrings {

    public static String SHORT_COMPANY_NAME = "examplevendor";
    public static String COMPANY_NAME = "ExampleVendor";
    public static String PRODUCT_NAME = "Data Discovery Agent";

}
