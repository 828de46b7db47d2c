/*
 * Builds the web page addresses the SDK opens, reading values from the shared AppConfig. The
 * numbered custom pages always append the source channel as a query parameter. The privacy and
 * user-agreement addresses prefer a configured override when it is non-empty. Otherwise a domestic
 * build gets an app-id path with a fixed cn segment plus the source channel, and an overseas build
 * gets another host with the app id and the device locale tag but no channel.
 */
package app.sdk;

import app.account.AppConfig;
import app.cps.DeviceInfo;

/**
 * 页面URL配置类
 * 管理SDK内各种页面的URL地址
 * 包括用户协议、隐私政策等页面URL
 */
public class PageUrls {
    public static String getPage16Url(){
        return "https://pages.publisher.example/customPage/16/?source_channel=" + AppConfig.getInstance().getSourceChannel();
    }
    public static String getPage14Url(){
        return "https://pages.publisher.example/customPage/14/?source_channel=" + AppConfig.getInstance().getSourceChannel();
    }
    public static String getPrivacyUrl(){
        String kLocale = DeviceInfo.getLocaleTag();
        String appid = AppConfig.getInstance().getAppId();

        if (!AppConfig.getInstance().getPrivacyUrl().isEmpty()) {
            return AppConfig.getInstance().getPrivacyUrl();
        }

        // For example, an overseas build with app id 1001 and locale tag en yields a path ending
        // in /1001/en/.
        if(!AppConfig.getInstance().isOverseas())
            return "https://pages.publisher.example/privacyAgreement/" + appid + "/cn/?source_channel=" + AppConfig.getInstance().getSourceChannel();
        else
            return "https://pages.global-publisher.example/privacyAgreement/" + appid +"/" + kLocale + "/";
    }
    public static String getPage5Url(){
        return "https://pages.publisher.example/customPage/5/?source_channel=" + AppConfig.getInstance().getSourceChannel();
    }

    public static String getUserAgreementUrl() {
        String appid = AppConfig.getInstance().getAppId();
        String kLocale = DeviceInfo.getLocaleTag();

        if (!AppConfig.getInstance().getAgreementUrl().isEmpty()) {
            return AppConfig.getInstance().getAgreementUrl();
        }

        if(!AppConfig.getInstance().isOverseas())
            return "https://pages.publisher.example/userAgreement/" + appid + "/cn/?source_channel=" + AppConfig.getInstance().getSourceChannel();
        else
            return "https://pages.global-publisher.example/userAgreement/" + appid + "/" + kLocale + "/";
    }
}
