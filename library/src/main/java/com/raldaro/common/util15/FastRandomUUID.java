/*
 * Builds version 4 UUIDs. Sixteen random bytes are drawn from a SecureRandom or a plain Random,
 * which is chosen once in the constructor and used for every later call. The version and variant
 * bits are then forced, and the bytes are packed big-endian into the two longs of a UUID.
 */
package com.raldaro.common.util15;

import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;

/**
 * Creates random (version 4) UUID's using either a secure or a plain
 * random-number generator.
 */
public class FastRandomUUID
{
    private static final int BYTE_OFFSET_TYPE = 6;
    private static final int TYPE_RANDOM = 0x04;
    private static final int BYTE_OFFSET_VARIANT = 8;
    private static final int VARIANT_IETF = 0x80;

    private final NextRandom numberGenerator;

    public FastRandomUUID()
    {
        this(true);
    }

    public FastRandomUUID(final boolean enableHighEntropy)
    {
        numberGenerator =  enableHighEntropy ? new HighEntropy() : new LowEntropy();
    }

    public UUID generateUUID()
    {
        final byte[] bytes = new byte[16];
        numberGenerator.nextBytes(bytes);

        // Keeps the low nibble of byte 6 and sets the high nibble to 4; for example 0xAB becomes
        // 0x0B, then 0x4B. The int is sign-extended here, but the cast back to byte drops the
        // upper bits.
        int b = bytes[BYTE_OFFSET_TYPE];
        b &= 0x0F;      // clear version
        b |= TYPE_RANDOM << 4;   // set version to random UUID generation
        bytes[BYTE_OFFSET_TYPE] = (byte)b;

        // Keeps the low six bits of byte 8 and sets the top two to binary 10; for example 0xFF
        // becomes 0x3F, then 0xBF.
        b = bytes[BYTE_OFFSET_VARIANT];
        b &= 0x3F;      // clear variant
        b |= VARIANT_IETF; // set variant to IETF
        bytes[BYTE_OFFSET_VARIANT] = (byte)b;

        final long msb = getLong(bytes, 0);
        final long lsb = getLong(bytes, 8);

        return new UUID(msb, lsb);
    }

    private static long getLong(final byte[] array, final int offset)
    {
        // Reads eight bytes as one big-endian long; masking each byte with 0xff stops a negative
        // byte's sign extension from setting the higher bits.
        return ((((long)array[offset    ] & 0xff) << 56) |
                (((long)array[offset + 1] & 0xff) << 48) |
                (((long)array[offset + 2] & 0xff) << 40) |
                (((long)array[offset + 3] & 0xff) << 32) |
                (((long)array[offset + 4] & 0xff) << 24) |
                (((long)array[offset + 5] & 0xff) << 16) |
                (((long)array[offset + 6] & 0xff) << 8) |
                (((long)array[offset + 7] & 0xff)));
    }

    private static class LowEntropy implements NextRandom
    {
        final Random random = new Random();

        @Override
        public void nextBytes(final byte[] bytes)
        {
            random.nextBytes(bytes);
        }
    }

    private static class HighEntropy implements NextRandom
    {
        final SecureRandom secureRandom = new SecureRandom();

        @Override
        public void nextBytes(final byte[] bytes)
        {
            secureRandom.nextBytes(bytes);
        }
    }

    private interface NextRandom
    {
        void nextBytes(byte[] bytes);
    }
}
