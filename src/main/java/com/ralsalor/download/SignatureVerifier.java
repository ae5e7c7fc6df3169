package com.ralsalor.download;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.PublicKey;
import java.security.Signature;

/**
 * Checks a downloaded update zip against its signature. The signature travels at the end of the
 * file, after the zip's own bytes: the signature bytes, then their length as a 4-byte big-endian
 * int. Zip readers stop at the zip's central directory, so the trailer does not disturb unzipping.
 */
public class SignatureVerifier {

  private final Signature signature;
  private final PublicKey publicKey;

  public SignatureVerifier(Signature signature, PublicKey publicKey) {
    this.signature = signature;
    this.publicKey = publicKey;
  }

  public boolean verify(File file) {
    try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
      // The last 4 bytes give the signature length; e.g. a 1000-byte file with a 256-byte
      // signature has 740 data bytes.
      in.seek(in.length() - 4);
      byte[] signed = new byte[in.readInt()];
      long dataLength = in.length() - 4 - signed.length;
      in.seek(dataLength);
      in.readFully(signed);
      signature.initVerify(publicKey);
      in.seek(0);
      byte[] buf = new byte[8192];
      for (long left = dataLength; left > 0; ) {
        // Reads at most what is left, so the trailer never enters the check.
        int read = in.read(buf, 0, (int) Math.min(buf.length, left));
        signature.update(buf, 0, read);
        left -= read;
      }
      return signature.verify(signed);
    } catch (Exception ex) {
      // A short file, bad length, I/O or key error all read as not verified.
      return false;
    }
  }
}
