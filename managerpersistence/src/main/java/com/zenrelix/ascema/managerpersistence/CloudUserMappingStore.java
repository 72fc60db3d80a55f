/*
 * Maps email addresses to generated UUIDs and back through IO365UserMappingRepository.
 * createOrGetUUIDFromEmail looks for an existing mapping and saves a new one only when none is
 * found. The reverse lookup marks whether the stored value passes Apache Commons EmailValidator,
 * so callers can tell valid addresses from other strings.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.O365UserMapping;

import jakarta.persistence.NonUniqueResultException;

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.validator.routines.EmailValidator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

//this is for o365 connectivity.
@Component
public class CloudUserMappingStore {

  private static final Logger LOG = Logger.getLogger(CloudUserMappingStore.class.getName());

  @Autowired private IO365UserMappingRepository repo;

  /**
   * The stored value, plus whether EmailValidator accepts it.
   */
  public record PossibleEmail(String email, boolean isEmail) {}

  public Optional<PossibleEmail> getEmailForUUID(String uuid) {
    Optional<O365UserMapping> mapping = repo.findById(uuid);
    if (mapping.isPresent()) {
        String email = mapping.get().getEmail();
        return Optional.of(new PossibleEmail(email, isEmail(email)));
    }
    return Optional.empty();
  }

  /**
   * When one email matches several mappings, the single-result query throws; the fallback then
   * takes the first of all matches, in whatever order the repo returns them.
   */
  private Optional<String> getUUIDFromEmail(String email) {
    try {
      Optional<O365UserMapping> mapping = repo.findByEmail(email);
      if (mapping.isPresent()) {
          return Optional.of(mapping.get().getUuid());
      }
      return Optional.empty();
    } catch (NonUniqueResultException | IncorrectResultSizeDataAccessException ex) {
      LOG.log(Level.WARNING, "more than one uuid for email ? {0} {1}",
              new Object[] {email, ex.getMessage()});
      List<O365UserMapping> all = repo.findAllByEmail(email);
      if (!all.isEmpty()) {
          return Optional.of(all.get(0).getUuid());
      }
      return Optional.empty();
    }
  }

  //must be synchronized since two threads could then create when there could only be one.
  @Transactional(propagation = Propagation.NEVER)
  public synchronized String createOrGetUUIDFromEmail(String email) {
    Optional<String> opt = getUUIDFromEmail(email);
    if (opt.isPresent()) {
        return opt.get();
    }
    // The UUID comes from the new O365UserMapping and is read after the save so it can be
    // returned.
    O365UserMapping mapping = new O365UserMapping(email);
    repo.save(mapping);
    return mapping.getUuid();
  }

  public static boolean isEmail(String email) {
    return EmailValidator.getInstance().isValid(email);
  }
}
