package com.fensalor.mq.transport;

/**
 * Hex text of numbers.
 */
public final class HexSupport {

    private HexSupport() {
    }

    /**
     * Lower-case hex of the value's 32 bits, eight digits; with trim the leading zeros are dropped
     * (at least one digit stays), so 0xe9 gives "e9".
     */
    public static String toHexFromInt(int value, boolean trim) {
        // Negative values print as their two's complement, e.g. -1 gives ffffffff.
        String hex = String.format("%08x", value);
        if (!trim) {
            return hex;
        }
        int i = 0;
        // Stops before the last digit, so 0 trims to "0", never to "".
        while (i < hex.length() - 1 && hex.charAt(i) == '0') {
            i++;
        }
        return hex.substring(i);
    }
}
