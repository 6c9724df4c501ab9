/*
 * Fixed app-wide settings: the service page path, the app version number, a debug switch, the
 * target store, the length of verification codes, the default language, base and help addresses,
 * and the sentence pools used on the splash screen.
 */
package com.zenrobex.crm.Service;

public class GlobalValue {
	public static final String SERVICE_PATH = "pages/Mobile_CRM2.aspx";
	/**
	 * Integer app version.
	 */
	public static final int VERSION = 6;
	public static final boolean DEBUG = true;
	/**
	 * The app store build target, chosen from the MarketUtility.market_mode values.
	 */
	public static final MarketUtility.market_mode APP_MARKET = MarketUtility.market_mode.cafebazaar;
	/**
	 * Number of characters expected in a verification code.
	 */
	public static final int VERIFY_CODE_LENGTH = 6;
	/**
	 * "fa" is the same value FontFace checks before it converts digits to Persian digits.
	 */
	public static final String DEFAULT_LANGUAGE = "fa";

	public static final String MAIN_SERVER = "https://api.example/";
	public static final String SHORTENER_URL = "http://shortener.example/UrlShorterService.asmx/SaveUrl_";
	public static final String HELP_Email_URL = "http://help.vendor.example/KnowledgeBase/3/46#46";
	public static final String HELP_URL = "http://help.vendor.example/help/106";
	public static final String PREMIUM_URL = "http://vendor.example/%D8%AE%D8%B1%DB%8C%D8%AF-crm";

	/**
	 * There are 24 Persian entries, at indexes 0 to 23. Many of them contain "\n" line breaks, and
	 * some end with a trailing break or space, so the splash text view must allow several lines.
	 */
	public static final String[] SPLASH_SENTENCE_PERSIAN = {
			"هوشمند، آسان و همیشه در کنار شما\nبه کسب و کار خود رونق دهید",
			"دسترسی آسان به اطلاعات مشتری",
			"برای فروش دقیق\nسریع \nو بهتر آماده باشید",
			"به راحتی به سوابق مشتری‌هاتون دسترسی داشته باشید",
			"در نبود شما\nکارها رو به صورت خودکار انجام می‌ده \n",
			"نرم افزاری هوشمند و ساده",
			"به راحتی یک اتوماسیون داخلی داشته باشید",
			"نرم افزار روی ابر\nامنیت بیشتر، پشتیبانی رایگان، هزینه کمتر",
			"با پیاده‌سازی گردش‌کار در نسخه وب\n مثل ساعت کار کنید...",
			"دسترسی از هر مکان و هر زمان",
			"با گردش‌کار\n کارهاتون رو به حداقل برسونین",
			"قابلیت ارتباط با مراکز تلفنی",
			"با گزارش‌ساز نسخه وب\nبه راحتی گزارش‌های مورد نیازتان را طراحی کنید",
			"با داشتن نسخه وب\n فروش خود را هوشمندانه‌تر کنید\n",
			"بر اساس نیازتون\n داشبورد خودتون رو طراحی کنید",
			"میزان فروشتون رو پیش بینی کنین",
			"هدف‌گذاری فروش و\n فعالیت‌های بازاریابی‌تون رو هوشمند کنین",
			"کارهاتون رو فراموش می‌کنید\nدیگه نگران نباشید",
			"با فرم‌ساز\nبرای همیشه فرم‌های کاغذی رو فراموش کنین",
			"با نسخه تحت وب\nفرم‌های مورد نیازتون رو به راحتی طراحی کنید",
			"پاسخ اتوماتیک به مشتری \nبا سیستم پیامکی تحت وب",
			"با فارسیکام \nفکس ارسال کنین \nفکس دریافت کنین",
			"پرداخت آنلاین در مرکز پشتیبانی\nزحمت پرداخت فاکتور برای مشتری ها کم میشه",
			"باشگاه مشتریان نسخه وب\nبهترین ابزار برای حفظ وفاداری مشتریان"

	};

	/**
	 * Holds a single entry, so any pick from the English pool always gives the same sentence.
	 */
	public static final String[] SPLASH_SENTENCE_ENGLISH = {
			"Pal CRM"
	};

}
