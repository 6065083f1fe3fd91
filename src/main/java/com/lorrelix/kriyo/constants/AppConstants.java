/*
 * Holds app-wide string constants; the QR download code builds its Downloads folder path from
 * FILE_DIRECTORY and FILE_NAME_PREFIX.
 */
package com.lorrelix.kriyo.constants;

public class AppConstants  {
    public static final String VERSION_INFO_APP_CONSTANT="FinnishPreschoolAndroid";

    public static final String DEVICE_ID_PREFIX="FinnishPreschol/";

    public static final String FILE_DIRECTORY = "Finnish";

    public static final String FILE_NAME_PREFIX = "Finnish";
    public static final String F_or_S_ID = "f_6440c8a9395f740008343d3c";

}
