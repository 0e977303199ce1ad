package object.p2pipcam.utils;

import java.util.regex.Pattern;

/**
 * 账号格式检查：邮箱、手机号。登录和找回密码用它决定账号类型。
 */
public class PhoneFormatCheckUtils {

	private static final Pattern EMAIL = Pattern.compile(
			"^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	// 中国大陆手机号：11 位，1 开头，第二位 3-9
	private static final Pattern CHINA_MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	// 香港手机号：8 位，5、6、8、9 开头
	private static final Pattern HK_MOBILE = Pattern.compile("^[5689]\\d{7}$");

	/**
	 * 是否是邮箱地址，例如 "a.b@example.com"。null 返回 false。
	 */
	public static boolean checkEmail(String email) {
		if (email == null) {
			return false;
		}
		return EMAIL.matcher(email.trim()).matches();
	}

	/**
	 * 是否是合法手机号（大陆 11 位或香港 8 位）。null 返回 false。
	 */
	public static boolean isPhoneLegal(String phone) {
		if (phone == null) {
			return false;
		}
		String s = phone.trim();
		return CHINA_MOBILE.matcher(s).matches() || HK_MOBILE.matcher(s).matches();
	}
}
