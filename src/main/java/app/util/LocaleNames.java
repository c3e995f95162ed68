/*
 * Exposes locales, the two codes zh_CN and zh_TW, computed once by initLocales when the interface
 * initializes.
 */
package app.util;

/**
 * 定义国际化时间翻译及支持的语言
 */
public interface LocaleNames {

	final String[] locales = initLocales();

	static String[] initLocales() {
		final String zhCn = "中国标准时间";
		final String zhTw = "台北标准时间";
		final String fa = "香港时间";

		final String[] locales = { "zh_CN", "zh_TW" };

		return locales;
	}
}
