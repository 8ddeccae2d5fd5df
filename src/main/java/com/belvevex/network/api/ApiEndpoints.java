/*
 * Builds the server endpoint URLs as static strings, each made by appending a path to a common
 * base derived from the host. Apart from host, deviceListUrl and supportUrl, which are public, and
 * the private baseUrl, the fields are package-private, so only classes in this package can read
 * them.
 */
package com.belvevex.network.api;

/**
 * Api entrance class
 */
public class ApiEndpoints {
    /** Host */
    public static String host = "api.example";
    /**
     * Static initializers run once, in textual order, so baseUrl and every URL built from it
     * capture host's value when the class loads; reassigning host later leaves them unchanged.
     * host must stay declared above this line.
     */
    private static String baseUrl = "https://" + host + "/v2/";

    static String signInUrl = baseUrl + "auth/signIn";
    static String signOutUrl = baseUrl + "auth/signOut";
    static String authInfoUrl = baseUrl + "auth/getAuthInfoV2";

    static String SMS = baseUrl + "captcha/sendSms";
    static String sendEmailUrl = baseUrl + "captcha/sendEmail";

    static String versionStatusUrl = baseUrl + "upgrade/getVersionStatus";

    public static String deviceListUrl = baseUrl + "device/getDevList";
    static String setAliasUrl = baseUrl + "device/setDevAlias";
    static String addDeviceUrl = baseUrl + "device/addDeviceV2";
    static String shareDeviceUrl = baseUrl + "device/shareDev";
    static String deleteSharedUserUrl = baseUrl + "device/delSharedUser";
    static String sharedUserListUrl = baseUrl + "device/userListOfShared";
    static String deleteMeshUrl = baseUrl + "device/deleteMesh";
    static String netSpeedSyncUrl = baseUrl + "device/netSpeedSync";
    static String childListUrl = baseUrl + "role/getChildList";
    static String addChildUrl = baseUrl + "role/addChild";
    static String delChildUrl = baseUrl + "role/delChild";
    static String authorityUrl = baseUrl + "role/authorityFromSI";
    static String authorizeRequestsUrl = baseUrl + "role/authorizeRequests";
    static String stopControlUrl = baseUrl + "role/stopControl";
    static String revokeUrl = baseUrl + "device/revoke";
    static String scoresUrl = baseUrl + "role/getScores";
    static String scoreHistoryUrl = baseUrl + "role/getScoreHistory";

    static String messagesUrl = baseUrl + "message/getMessages";
    static String messageCountsUrl = baseUrl + "message/getMessageCounts";
    static String readMessageUrl = baseUrl + "message/readMessage";

    static String helpUrl = baseUrl + "support/getHelp";
    static String emailInfoUrl = baseUrl + "support/getEmailInfo";
    static String userAgreementsUrl = baseUrl + "support/getUserAgreements";
    static String userAgreementsStatusUrl = baseUrl + "support/getUserAgreementsStatus";
    static String setUserAgreementsStatusUrl = baseUrl + "support/setUserAgreementsStatus";

    static String uploadReportUrl = baseUrl + "device/uploadReport";
    static String reportUrl = baseUrl + "device/getReport";
    static String reportDataListUrl = baseUrl + "device/getReportDataList";
    static String insertReportUrl = baseUrl + "device/insertReport";

    /**
     * A literal rather than one built from host or baseUrl, so it has no /v2/ segment and does not
     * follow a later change to host.
     */
    public static String supportUrl = "https://api.example/pages/support";
}
