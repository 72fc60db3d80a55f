/*
 * Encrypts a file into an AES-CBC copy and decrypts it back again, using a 128-bit key derived
 * once from a password with PBKDF2 (HMAC-SHA1, 1000 iterations). The encrypted file starts with
 * the 16-byte IV, followed by the ciphertext, and decrypt reads back that same layout. Both
 * methods re-initialize the one shared Cipher, so calls on one instance must run one at a time.
 */
package com.zenrelix.ascema.agent.quarantine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

public class FileEncrypterDecrypter {
  static final int pswdIterations = 1000;
  static final int keySize = 128;
  static final byte[] saltBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

  private final SecretKeySpec secret;
  private final Cipher cipher;

  FileEncrypterDecrypter(String pwd) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException {
      SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
      PBEKeySpec spec = new PBEKeySpec(pwd.toCharArray(), saltBytes, pswdIterations, keySize);
      SecretKey secretKey = factory.generateSecret(spec);
      secret = new SecretKeySpec(secretKey.getEncoded(), "AES");
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
  }

  void encrypt(Path inPath, Path outPath) throws InvalidKeyException, IOException  {
      // Copying first gives the output the input's file attributes, and the content is then
      // overwritten. Without REPLACE_EXISTING, this copy throws if outPath already exists.
      Files.copy(inPath, outPath, StandardCopyOption.COPY_ATTRIBUTES);
      File outFile = outPath.toFile();
      byte[] fileContent = Files.readAllBytes(inPath);

      // Initializing for encryption without parameters makes the provider generate a fresh random
      // IV, which is fetched next so it can be stored.
      cipher.init(Cipher.ENCRYPT_MODE, secret);
      byte[] iv = cipher.getIV();

      // the IV is written unencrypted ahead of the ciphertext
      try (FileOutputStream fileOut = new FileOutputStream(outFile, false);
           CipherOutputStream cipherOut = new CipherOutputStream(fileOut, cipher)) {
          // The IV goes straight to the file stream so it sits ahead of the ciphertext. Closing
          // cipherOut first writes the final padded block and then closes fileOut.
          fileOut.write(iv);
          cipherOut.write(fileContent);
      }
  }

  boolean decrypt(Path inPath, Path outPath) throws InvalidAlgorithmParameterException, InvalidKeyException, IOException  {
      File outFile = outPath.toFile();
      // The output file is removed first so that the attribute-copying Files.copy below does not
      // fail on an existing file.
      if(outFile.exists()) {
          outFile.delete();
      }

      Files.copy(inPath, outPath, StandardCopyOption.COPY_ATTRIBUTES);

      try (FileInputStream fileIn = new FileInputStream(inPath.toFile())) {
          // 16 bytes is the AES block size, which matches the IV that encrypt wrote at the front.
          byte[] fileIv = new byte[16];
          fileIn.read(fileIv);
          cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(fileIv));

          try (FileOutputStream fileOut = new FileOutputStream(outFile, false);
               CipherInputStream cipherIn = new CipherInputStream(fileIn, cipher)) {
               // The input stream is already past the IV, so only the ciphertext goes through the
               // cipher.
               IOUtils.copy(cipherIn, fileOut);
          }
      }

      // Failures surface only as exceptions, so a normal return is always true.
      return true;
  }
}
