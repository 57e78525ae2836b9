/*
 * Wraps a password-based MD5/DES cipher that encrypts bytes to Base64 text and decrypts Base64
 * text back to a UTF-8 string. It also provides the closeQuietly helper used across the package.
 * One Cipher instance is re-initialised on every call, so two threads must not use an instance at
 * the same time.
 */
package com.jalvedex.offerimpl;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PbeCipher {
  Cipher cipher;
  PBEParameterSpec params;
  Key key;

  private PbeCipher() {

  }

  public PbeCipher(String key, byte[] salt, int iterations) {
    try {
      SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
      this.key = factory.generateSecret(new PBEKeySpec(key.toCharArray()));
      params = new PBEParameterSpec(salt, iterations);
      cipher = Cipher.getInstance("PBEWithMD5AndDES/CBC/PKCS5Padding");
      cipher = Cipher.getInstance("PBEWithMD5AndDES");
    } catch (Exception e) {
      // If setup fails, the fields stay null, and later encrypt calls log an error and return
      // null.
      NotificationHandler.error("failed to set up cipher, %s", e);
    }
  }

  public static boolean closeQuietly(Closeable closeable) {
    boolean ret = true;
    try {
      if (closeable != null) {
        closeable.close();
      }
    } catch (IOException e) {
      // Returns false only when close throws; a null argument counts as success.
      ret = false;
    }
    return ret;
  }

  public String encrypt(byte[] plaintext) {
    String ret = null;
    try {
      cipher.init(Cipher.ENCRYPT_MODE, this.key, this.params);
      byte[] encrypted = cipher.doFinal(plaintext);
      ret = Base64.encode(encrypted);
    } catch (Exception e) {
      NotificationHandler.error("failed to encrypt, %s", e);
    }
    return ret;
  }

  public String encryptString(String s) {
    String ret = null;
    try {
      ret = encrypt(s.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      // Falls back to the plaintext if UTF-8 is unavailable.
      ret = s;
    }
    return ret;
  }

  public String decrypt(String ciphertext) {
    String ret = null;
    try {
      cipher.init(Cipher.DECRYPT_MODE, this.key, this.params);
      byte[] plaintext = cipher.doFinal(Base64.decode(ciphertext));
      ret = new String(plaintext, "UTF-8");
    } catch (Exception e) {
      // Any failure, including invalid Base64, returns the input unchanged rather than null.
      ret = ciphertext;
    }
    return ret;
  }

}
