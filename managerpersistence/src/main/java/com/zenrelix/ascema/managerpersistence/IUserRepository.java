/*
 * Reads UserPassword accounts: either all admins, or the credential columns of one local account.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.UserPassword;

import jakarta.persistence.QueryHint;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface IUserRepository extends CrudRepository<UserPassword, String> {

    public List<UserPassword> findByIsAdminTrue();

    /**
     * Each Object[] holds displayname, encpass, isAdmin and isAuditor in that order. Accounts with
     * isRemote set are excluded, so a remote username gives an empty list.
     */
    @QueryHints(value = {@QueryHint(name = "org.hibernate.readOnly", value = "true")})
    @Query("select up.displayname, up.encpass, up.isAdmin, up.isAuditor from UserPassword up where up.username = :username AND up.isRemote=false")
    List<Object[]> findLocalById(@Param("username") String username);

}
