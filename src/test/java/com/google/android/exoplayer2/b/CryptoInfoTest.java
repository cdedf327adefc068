/*
 * Checks, with Robolectric's android.media classes, that the six-argument a call sets the fields
 * of the MediaCodec.CryptoInfo that the no-argument a returns, and that a later call rewrites that
 * same object rather than giving a new one.
 */
package com.google.android.exoplayer2.b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.media.MediaCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoInfoTest {

    @Test
    public void fillsThePlatformCryptoInfoAndReplacesItOnTheNextCall() {
        b holder = new b();
        holder.a(2, new int[]{1, 2}, new int[]{3, 4}, new byte[]{5}, new byte[]{6}, MediaCodec.CRYPTO_MODE_AES_CTR);
        MediaCodec.CryptoInfo info = holder.a();
        assertEquals(2, info.numSubSamples);
        assertArrayEquals(new int[]{1, 2}, info.numBytesOfClearData);
        assertArrayEquals(new int[]{3, 4}, info.numBytesOfEncryptedData);
        assertArrayEquals(new byte[]{5}, info.key);
        assertArrayEquals(new byte[]{6}, info.iv);
        assertEquals(MediaCodec.CRYPTO_MODE_AES_CTR, info.mode);
        // No pattern is passed, so the test expects both pattern counts to read zero.
        assertEquals(0, info.getPattern().getEncryptBlocks());
        assertEquals(0, info.getPattern().getSkipBlocks());

        // Every value and the mode differ from the first call, so a field left unwritten would
        // still hold the old value and fail.
        holder.a(1, new int[]{7}, new int[]{8}, new byte[]{9}, new byte[]{10}, MediaCodec.CRYPTO_MODE_AES_CBC);
        // With identity checked, the asserts below read the new values through the reference taken
        // before.
        assertSame(info, holder.a());
        assertEquals(1, info.numSubSamples);
        assertArrayEquals(new int[]{7}, info.numBytesOfClearData);
        assertArrayEquals(new int[]{8}, info.numBytesOfEncryptedData);
        assertArrayEquals(new byte[]{9}, info.key);
        assertArrayEquals(new byte[]{10}, info.iv);
        assertEquals(MediaCodec.CRYPTO_MODE_AES_CBC, info.mode);
    }
}
