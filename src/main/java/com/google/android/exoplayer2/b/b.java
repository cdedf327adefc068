/*
 * Holds sample encryption settings in public fields and mirrors them onto a platform
 * MediaCodec.CryptoInfo. The six-argument a stores its arguments, resets g and h to 0 and, from
 * API 16, copies everything into the framework object; from API 24 it also applies g and h as an
 * encryption pattern. a() hands that framework object to callers.
 */
package com.google.android.exoplayer2.b;

import android.media.MediaCodec;
import android.os.Build;

import com.google.android.exoplayer2.j.t;

public final class b {

  
  public int[] d;

  
  public byte[] iv;

  
  public byte[] key;

  
  public int c;

  public int f;
  public int[] e;

  public int g;

  public int h;

  /**
   * This is null below API 16, so a() returns null there and updateFrameworkCryptoInfo() must stay
   * behind the same version check.
   */
  private final MediaCodec.CryptoInfo frameworkCryptoInfo =
      t.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? newFrameworkCryptoInfo() : null;

  // Encryption patterns are only supported from API 24 on.
  private final PatternHolder patternHolder =
      t.SDK_INT >= Build.VERSION_CODES.N ? new PatternHolder(frameworkCryptoInfo) : null;

  
  /**
   * Replaces every stored value and resets g and h to 0, so a pattern set before this call does
   * not carry over. Fields are updated first and the framework object is refreshed from them
   * afterwards.
   */
  public void a(int numSubSamples,
      int[] numBytesOfClearData, int[] numBytesOfEncryptedData, byte[] key, byte[] iv,
      int mode) {
    this.f = numSubSamples;
    this.d = numBytesOfClearData;
    this.e = numBytesOfEncryptedData;
    this.key = key;
    this.iv = iv;
    this.c = mode;
    this.g = 0;
    this.h = 0;
    if (t.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      updateFrameworkCryptoInfo();
    }
  }

  
  public MediaCodec.CryptoInfo a() {
    return frameworkCryptoInfo;
  }

  private MediaCodec.CryptoInfo newFrameworkCryptoInfo() {
    return new MediaCodec.CryptoInfo();
  }

  /**
   * Arrays and keys are copied by reference, so later changes to the arrays held in d or e also
   * show in the framework object.
   */
  private void updateFrameworkCryptoInfo() {
    frameworkCryptoInfo.numSubSamples = f;
    frameworkCryptoInfo.numBytesOfClearData = d;
    frameworkCryptoInfo.numBytesOfEncryptedData = e;
    frameworkCryptoInfo.key = key;
    frameworkCryptoInfo.iv = iv;
    frameworkCryptoInfo.mode = c;
    if (t.SDK_INT >= Build.VERSION_CODES.N) {
      // Called only from a(...) after g and h were reset, so the pattern applied here is (0, 0).
      patternHolder.set(g, h);
    }
  }

  private static final class PatternHolder {

    private final MediaCodec.CryptoInfo frameworkCryptoInfo;
    private final MediaCodec.CryptoInfo.Pattern pattern;

    private PatternHolder(MediaCodec.CryptoInfo cryptoInfo) {
      frameworkCryptoInfo = cryptoInfo;
      // Starts at (0, 0); set() overwrites it in place and attaches it to the shared framework
      // object again.
      pattern = new MediaCodec.CryptoInfo.Pattern(0, 0);
    }

    private void set(int encryptBlocks, int skipBlocks) {
      pattern.set(encryptBlocks, skipBlocks);
      frameworkCryptoInfo.setPattern(pattern);
    }

  }

}
