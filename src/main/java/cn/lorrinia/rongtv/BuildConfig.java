package cn.lorrinia.rongtv;

public final class BuildConfig {
    public static final String APPLICATION_ID = "cn.lorrinia.rongtv";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "lite";
    public static final int VERSION_CODE = 237;
    public static final String VERSION_NAME = "1.16.1.237";
    // Fields from build type: release
    public static final boolean DEBUG = false;
    // Fields from product flavor: lite
    public static final boolean RTV_PRO = false;
}
