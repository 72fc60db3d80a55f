/*
 * Immutable entity that stores one DailyRecord per date as a serialized byte array. The record is
 * serialized with toByteArray at construction. getRecord deserializes it on first use and caches
 * the result in a field that is not persisted, so the bytes are the only saved form.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.managerservice.domain.DailyRecord;
import com.zenrelix.ascema.managerservice.domain.DailyRecordDeserializationException;

import jakarta.persistence.Basic;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Transient;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.Optional;

import org.hibernate.annotations.Immutable;

@Immutable
@Entity
public class DailyRecordStored implements Serializable {

  @Serial
  private static final long serialVersionUID = 1L;

  @Id
  private final LocalDate recordDate;

  @Lob
  @Basic(fetch = FetchType.EAGER)
  private final byte[] recordBytes;
  /**
   * Both constructors set this to the same fixed value, and this class never reads it.
   */
  private String serVersion;

  // not saved, reconstructed from recordBytes
  @Transient
  private DailyRecord record = null;

  /**
   * Constructor for the persistence layer; the final date and bytes fields are set to null here.
   */
  public DailyRecordStored() {
    this.recordDate = null;
    this.recordBytes = null;
    this.serVersion = "45";
  }

  public DailyRecordStored(LocalDate recordDate, DailyRecord record) {
    this.recordDate = recordDate;
    this.recordBytes = record.toByteArray();
    this.serVersion = "45";
  }

  public LocalDate getRecordDate() {
    return recordDate;
  }

  /**
   * A failed deserialization returns empty without caching anything, so each later call tries
   * again. A successful one is cached and returned on every later call.
   */
  public Optional<DailyRecord> getRecord() {
    if (record == null) {
      try {
        record = DailyRecord.fromByteArray(recordBytes);
      }
      catch (DailyRecordDeserializationException e) {
        return Optional.empty();
      }
    }
    return Optional.of(record);
  }
}
