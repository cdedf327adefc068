package com.google.android.exoplayer2.b;

import android.media.MediaCodec;

import com.google.android.exoplayer2.j.t;

/**
 * Holds per-sample encryption parameters and, from API 16 on, mirrors them into one reused
 * platform CryptoInfo.
 */
public final class b {

  
  public int[] d;

  
  public byte[] a_4;

  
  public byte[] b_3;

  
  public int c;

  public int f;
  public int[] e;

  public int g;

  public int h;

  /**
   * This is null below API 16, so a() returns null there and c() must stay behind the same version
   * check.
   */
  private final MediaCodec.CryptoInfo i = t.a_4 >= 16 ? b() : null;

  // Encryption patterns are only supported from API 24 on.
  private final a j = t.a_4 >= 24 ? new a(i) : null;

  
  public void a(int numSubSamples,
      int[] numBytesOfClearData, int[] numBytesOfEncryptedData, byte[] key, byte[] iv,
      int mode) {
    this.f = numSubSamples;
    this.d = numBytesOfClearData;
    this.e = numBytesOfEncryptedData;
    this.b_3 = key;
    this.a_4 = iv;
    this.c = mode;
    // Both are reset on every call, so from API 24 on the pattern applied to the CryptoInfo is
    // always 0 and 0.
    this.g = 0;
    this.h = 0;
    if (t.a_4 >= 16) {
      c();
    }
  }

  
  public MediaCodec.CryptoInfo a() {
    return i;
  }

  private MediaCodec.CryptoInfo b() {
    return new MediaCodec.CryptoInfo();
  }

  private void c() {
    i.numSubSamples = f;
    i.numBytesOfClearData = d;
    i.numBytesOfEncryptedData = e;
    i.key = b_3;
    i.iv = a_4;
    i.mode = c;
    if (t.a_4 >= 24) {
      j.a(g, h);
    }
  }

  private static final class a {

    private final MediaCodec.CryptoInfo a;
    private final MediaCodec.CryptoInfo.Pattern b;

    private a(MediaCodec.CryptoInfo cryptoInfo) {
      a = cryptoInfo;
      b = new MediaCodec.CryptoInfo.Pattern(0, 0);
    }

    private void a(int encryptBlocks, int skipBlocks) {
      b.set(encryptBlocks, skipBlocks);
      a.setPattern(b);
    }

  }

}
