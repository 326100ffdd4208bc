/*
 * Holds the server's addresses: three base URLs and the request paths. Every path begins with a
 * slash and no base URL ends with one, so a base plus a path joins with exactly one slash between
 * them.
 */
package in.pelvolio.app.utility;

public class ApiPaths {

    /**
     * These fields are public, static and not final, so any code can reassign them at run time,
     * and every later read sees the new value.
     */
    public static String applicationBaseUrl = "https://fleet-api.example";
    public static String websiteBaseUrl = "https://fleet-web.example";
    public static String portalBaseUrl = "https://www.fleet-portal.example";
    public static String loginPath = "/mobile/login";
    public static String shareAssetLocationPath = "/api/share_asset_location/";
    public static String realtimePath = "/mobile/realtime/";
    public static String saveLandmarkPath = "/mobile/save_landmark";
    public static String inlineLandmarkAlertPath = "/setting/inline_landmark_alert";
    public static String feedPath = "/mobile/get_feed/";
    public static String tripPointsPath = "/mobile/get_trip_points/";
    public static String tripsPath = "/mobile/get_trips/";
    public static String updateSettingPath = "/mobile/update_setting/";
    public static String saveExpensePath = "/mobile/save_expense/";
    public static String getExpensePath = "/mobile/get_expense/";
    public static String homeSettingPath = "/home/setting/";
    public static String signupPath = "/mobile/signup";
    public static String forgotPasswordPath = "/mobile/forgot_password";
    public static String logoutPath = "/mobile/logout";
    public static String updatePasswordPath = "/mobile/update_password";
    public static String registerGcmPath = "/user/register_gcm";
}
