/*
 * Static checks for form input: null and whitespace-only strings fail every check, and the length
 * rules count the untrimmed string.
 */
package com.solbelix.jericho.utils;

import android.util.Patterns;

public class InputValidator
{
	public static boolean isValidEmail(String email)
	{
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean isValidPassword(String password)
	{
		// "  ab " is 5 characters and not blank after trimming, so it passes.
		return password != null && !password.trim().equalsIgnoreCase("") && password.length() >= 5;
	}

	public static boolean isValidText(String text)
	{
		return text != null && !text.trim().equalsIgnoreCase("");
	}

	/**
	 * Both length bounds are inclusive.
	 */
	public static boolean isValidTextMin(String name, int length)
	{
		return name != null && !name.trim().equalsIgnoreCase("") && name.length() >= length;
	}

	public static boolean isValidTextMax(String name, int length)
	{
		return name != null && !name.trim().equalsIgnoreCase("") && name.length() <= length;
	}
}
