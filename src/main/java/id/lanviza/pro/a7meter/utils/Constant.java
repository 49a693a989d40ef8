/*
 * Holds the backend addresses and app identifiers as static string constants; Connection reads
 * URL_LOGIN, URL_REG_TOKEN and GAME_CODE from here.
 */
package id.lanviza.pro.a7meter.utils;

public class Constant {
    public final static String URL_IP = "http://api.backend.example/auth/ipos_lnk.php";
    /**
     * Addresses ending in "?id=" or "=" are incomplete until the caller appends the value of that
     * query parameter.
     */
    public final static String URL_END_POINT = "http://api.backend.example/auth/endpoint_url.php?id=";
    public final static String URL_LOGIN_CONF = "http://api.backend.example/auth/login_conf.php?id=";
    public final static String URL_VERSION = "http://api214.backend.example/version_wl.php?game=7meter";
    public final static String URL_INDEX = "http://api.backend.example/indexv2.php?id=";
    /**
     * This and URL_REG_TOKEN use https, while most other addresses here use plain http.
     */
    public final static String URL_LOGIN = "https://api.backend.example/external/app-login.php";
    public final static String URL_PERMISSION = "http://api.backend.example/auth/ask_permission.php?id=";
    public final static String URL_DOMAIN = "http://api.backend.example/auth/getalldomain.php?id=";
    public final static String URL_REG_TOKEN = "https://api.backend.example/external/app_device.php";
    public final static String URL_REPORT = "http://api.backend.example/report_web.php";
    public final static String URL_DL_APK = "http://api.backend.example/download_7meter.php";
    public final static String DIRECT_DL_URL = "http://api.backend.example/auth/geturldownload.php?gamename=7meter";

    public final static String GAME_ID = "5";
    /**
     * Sent as the "code" field in every JSON body that Connection posts.
     */
    public final static String GAME_CODE = "7mtr";
    public final static String GAME_NAME = "7meter";

    /**
     * Host name only, without scheme or path.
     */
    public final static String URL_HOST = "api.backend.example";
}
