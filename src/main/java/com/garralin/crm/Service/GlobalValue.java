/*
 * Holds app-wide constants: server, shortener and help URLs, the default language code, a
 * verification code length, a version number, splash screen sentences and the market the build
 * targets. FontFace compares the current user's language to DEFAULT_LANGUAGE to decide whether
 * digits are shown in Persian. MarketUtility reads APP_MARKET to build store links and to choose
 * how the rating screen is opened, so changing APP_MARKET changes both.
 */
package com.garralin.crm.Service;

public class GlobalValue {

    /***************** Server **********************/
    public static final String MAIN_SERVER = "http://main-server.example/";
    public static final String SERVICE_PATH = "pages/Mobile_CRM2.aspx";


    /***************** app **********************/
    public static final boolean DEBUG = true;
    public static final String SHORTENER_URL = "http://shortener.example/UrlShorterService.asmx/SaveUrl_";
    public static final String PREMIUM_URL = "http://vendor.example/%D8%AE%D8%B1%DB%8C%D8%AF-crm";
    public static final String HELP_URL = "http://help.vendor.example/help/106";
    public static final String HELP_Email_URL = "http://help.vendor.example/KnowledgeBase/3/46#46";
    /**
     * Compared in FontFace.setFont and setFontItalic against the current user's language; a match
     * turns on Persian digit conversion.
     */
    public static final String DEFAULT_LANGUAGE = "fa";

    public static final int VERIFY_CODE_LENGTH = 6;
    public static final int VERSION = 6;

    /**
     * Each entry is one splash sentence, and the embedded "\n" splits it across lines when shown.
     */
    public static final String[] SPLASH_SENTENCE_PERSIAN = {
            "هوشمند، آسان و همیشه در کنار شما\n" +
                    "به کسب و کار خود رونق دهید",
            "دسترسی آسان به اطلاعات مشتری",
            "برای فروش دقیق\n" +
                    "سریع \n" +
                    "و بهتر آماده باش",
            "به راحتی به سوابق مشتری‌هاتون دسترسی داشته باشید",
            "در نبود شما\n" +
                    "کارها رو به صورت خودکار انجام می‌ده \n",
            "نرم افزاری هوشمند و ساده",
            "به راحتی یک اتوماسیون داخلی داشته باشید",
            "نرم افزار روی ابر\n" +
                    "امنیت بیشتر، پشتیبانی رایگان، هزینه کمتر",
            "با پیاده‌سازی گردش‌کار در نسخه وب\n" +
                    " مثل ساعت کار کنید...",
            "دسترسی از هر مکان و هر زمان",
            "با گردش‌کار\n" +
                    " کارهاتون رو به حداقل برسونین",
            "قابلیت ارتباط با مراکز تلفنی",
            "با گزارش‌ساز نسخه وب\n" +
                    "به راحتی گزارش‌های مورد نیازتان را طراحی کنید",
            "با داشتن نسخه وب\n" +
                    " فروش خود را هوشمندانه‌تر کنید\n",
            "بر اساس نیازتون\n" +
                    " داشبورد خودتون رو طراحی کنید",
            "میزان فروشتون رو پیش بینی کنین",
            "هدف‌گذاری فروش و\n" +
                    " فعالیت‌های بازاریابی‌تون رو هوشمند کنین",
            "کارهاتون رو فراموش می‌کنید\n" +
                    "دیگه نگران نباشید",
            "با فرم‌ساز\n" +
                    "برای همیشه فرم‌های کاغذی رو فراموش کنین",
            "با نسخه تحت وب\n" +
                    "فرم‌های مورد نیازتون رو به راحتی طراحی کنید",
            "پاسخ اتوماتیک به مشتری \n" +
                    "با سیستم پیامکی تحت وب",
            "با نیکان \n" +
                    "فکس ارسال کنین \n" +
                    "فکس دریافت کنین",
            "پرداخت آنلاین در مرکز پشتیبانی\n" +
                    "زحمت پرداخت فاکتور برای مشتری ها کم میشه",
            "باشگاه مشتریان نسخه وب\n" +
                    "بهترین ابزار برای حفظ وفاداری مشتریان"};

    /**
     * The English set holds a single entry.
     */
    public static final String[] SPLASH_SENTENCE_ENGLISH = {"Pal CRM"};

    /**
     * Used by MarketUtility.getLinkMarket(String) and showRate; with cafebazaar the Bazaar app is
     * preferred when installed.
     */
    public static final MarketUtility.market_mode APP_MARKET = MarketUtility.market_mode.cafebazaar;

}
