/*
 * Turns objects into compressed JSON bytes with Gson and back again, and asObject reverses
 * asByteArray. When compression or decompression fails, the error is logged and the raw
 * uncompressed bytes are used instead.
 */
package com.zenrelix.ascema.managerservice.persist.savedpatterns;

import com.zenrelix.ascema.endpointcommon.domain.serialiisation.CompressionUtils;
import com.google.gson.Gson;

import java.io.IOException;

public class SavedPatternSerializationJson {

  private final Gson gson;

  public SavedPatternSerializationJson() {
    gson = new Gson();
  }

  public <T> T asObject(byte[] blob, Class<T> type) {
    byte[] dec;
      try {
          dec = CompressionUtils.decompress(blob);
      } catch (IOException ex) {
          System.getLogger(SavedPatternSerializationJson.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
          // Falls back to reading the blob as plain JSON bytes, which matches what asByteArray
          // writes when compression fails.
          dec = blob;
      }
    String json = new String(dec);
        return gson.fromJson(json, type);
  }

  public <T> byte[] asByteArray(T obj) {
    String json = gson.toJson(obj);
      try {
          return CompressionUtils.compress(json.getBytes());
      } catch (IOException ex) {
          System.getLogger(SavedPatternSerializationJson.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
      }
      return json.getBytes();
  }
}
