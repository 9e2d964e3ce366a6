/*
 * Builds a random string of n characters drawn from 62 letters and digits.
 */
package com.garlator.security.common.util;

import java.security.SecureRandom;

public class RandomTool {
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * @return n random letters and digits from SecureRandom
     */
    public static String generateRandomAlphanumeric(int n) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            // nextInt(62) gives each character equal odds; n of 0 returns an empty string, and a
            // negative n makes the StringBuilder constructor throw.
            sb.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }
}
