/*
 * Gives the expansion DownloaderService it extends the app's base64 public key from StickmanApp
 * and a fixed salt array, returned by the two overrides.
 */
package ru.prinoto.stickman.expansion;

import com.expansion.downloader.impl.DownloaderService;

import ru.prinoto.stickman.StickmanApp;

public class ExpansionDownloaderService extends DownloaderService {

  // placeholder salt
  private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

  @Override
  public String getPublicKey() {
    return StickmanApp.BASE64_PUBLIC_KEY;
  }

  @Override
  public byte[] getSALT() {
    return SALT;
  }
}
