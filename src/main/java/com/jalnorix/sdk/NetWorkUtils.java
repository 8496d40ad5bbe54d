/*
 * Builds a string of n random decimal digits, one Random.nextInt(10) per position; an n of zero or
 * less gives an empty string.
 */
package com.jalnorix.sdk;

import java.util.Random;

public class NetWorkUtils {

	/**
	 * n random decimal digits.
	 */
	public static String getRandom(int n) {
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}
}
