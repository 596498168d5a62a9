/*
 * Converts between bytes and standard Base64 text using the 64-character alphabet with '='
 * padding. encode packs each three input bytes into a 24-bit value and writes four 6-bit alphabet
 * indices, padding a short final group. decode builds the reverse lookup in decodeTable once, when
 * the class loads. It skips characters outside the alphabet and rebuilds the bytes four valid
 * characters at a time.
 */
package com.fenrelio.speedx.codec;

import java.util.Arrays;

public final class Base64 {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                    .toCharArray();


    /**
     * convert an array of 8-Bit bytes to Base64 characters where 6-Bit values
     * are stored as alphabetic characters.
     */
    private static char[] encodeToChars(byte[] data) {
        int quadsInput = data == null ? 0 : data.length;
        char[] result = null;
        if (quadsInput == 0) {
            result = new char[0];

        } else {
            // preOut is the length covered by whole 3-byte groups, and quadsOutput rounds the
            // group count up. For 4 input bytes, preOut is 3 and quadsOutput is 8.
            int preOut = (quadsInput / 3) * 3;
            int rightOut = 0;
            int quadsOutput = ((quadsInput - 1) / 3 + 1) * 4;
            result = new char[quadsOutput + rightOut];

            int out = 0;
            int in = 0;
            for (; in < preOut; out += 4) {
                int bits = (data[in++] & 0xff) << 16 | (data[in++] & 0xff) << 8
                        | data[in++] & 0xff;

                result[out] = ALPHABET[(bits >>> 18) & 0x3f];
                result[out + 1] = ALPHABET[(bits >>> 12) & 0x3f];
                result[out + 2] = ALPHABET[(bits >>> 6) & 0x3f];
                result[out + 3] = ALPHABET[bits & 0x3f];
            }


            int left = quadsInput - preOut;

            if (left > 0) {
                // The one or two leftover bytes are shifted so their bits start at bit 17 of an
                // 18-bit value. One byte gives two characters and then "==". Two bytes give three
                // characters and then "=".
                int bits = ((data[in] & 0xff) << 10)
                        | (left == 2 ? ((data[in + 1] & 0xff) << 2) : 0);

                result[quadsOutput - 4] = ALPHABET[bits >> 12];
                result[quadsOutput - 3] = ALPHABET[(bits >>> 6) & 0x3f];
                result[quadsOutput - 2] =
                        left == 2 ? ALPHABET[bits & 0x3f] : '=';
                result[quadsOutput - 1] = '=';
            }
        }
        return result;
    }

    /**
     * convert an array of 8-Bit bytes to a Base64 String where 6-Bit values
     * are stored as alphabetic characters.
     */
    public static final String encode(byte[] data) {
        return new String(encodeToChars(data));
    }


    /**
     * Indexed by character code; -1 marks characters outside the alphabet, which decode skips.
     */
    private static final int decodeTable[] = new int[256];

    static {
        Arrays.fill(decodeTable, -1);
        for (int i = 0; i < ALPHABET.length; i++) {
            decodeTable[ALPHABET[i]] = i;
        }
        // '=' maps to 0, so padding counts toward the length check and adds only zero bits.
        decodeTable['='] = 0;
    }

    /**
     * convert a base64 encoded String to an array of 8-Bit bytes
     */
    public static final byte[] decode(String encoded) {
        int invalidChars = 0;

        int quadsInput = encoded != null ? encoded.length() : 0;
        byte[] result = null;
        if (quadsInput == 0) {
            return new byte[0];
        }

        for (int i = 0; i < quadsInput; i++) {
            if (decodeTable[encoded.charAt(i)] < 0) {
                invalidChars++;
            }
        }

        // Only the valid characters, '=' included, must form whole groups of four; otherwise
        // decode returns null.
        if ((quadsInput - invalidChars) % 4 != 0) {
            return null;
        }

        int equalCount = 0;
        // Walks back from the end counting '=' until it meets a character whose table value is
        // above zero; the first character is never examined.
        for (int i = quadsInput; i > 1; i--) {
            if (decodeTable[encoded.charAt(i - 1)] > 0) {
                break;
            } else if (encoded.charAt(i - 1) == '=') {
                equalCount++;
            }
        }

        // Example: four valid characters ending in one '=' give 24 bits, which is 3 bytes, minus
        // 1, so 2 bytes.
        int octetsOutput = ((quadsInput - invalidChars) * 6 >> 3) - equalCount;
        result = new byte[octetsOutput];

        int in = 0;
        int out = 0;
        for (; out < octetsOutput; out++) {
            int bits = 0;
            for (int i = 0; i < 4; i++) {
                int value = decodeTable[encoded.charAt(in++)];
                if (value >= 0) {
                    bits |= value << (18 - i * 6);
                } else {
                    // Stepping i back means an invalid character does not use up one of the four
                    // slots.
                    --i;
                }
            }

            // Each group writes up to three bytes and stops once octetsOutput is reached, so bytes
            // that come only from padding are dropped. The out++ in the for header then steps past
            // the third byte.
            result[out++] = (byte) (bits >> 16);
            if (out < octetsOutput) {
                result[out++] = (byte) (bits >> 8);

                if (out < octetsOutput) {
                    result[out] = (byte) bits;
                }
            }
        }


        return result;
    }
}
