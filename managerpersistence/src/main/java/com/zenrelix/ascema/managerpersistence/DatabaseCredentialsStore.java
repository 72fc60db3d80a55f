/*
 * Stores named database credentials and their query sets through IDatabaseCredentialsRepository,
 * keyed by name. updateQueries chains existsByName, getByName and addOrReplace inside one
 * transaction.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DBQuery;
import com.zenrelix.ascema.managerdomain.domain.DatabaseCredentialStored;
import com.zenrelix.ascema.managerdomain.web.importexport.DatabaseCredentialsExport;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DatabaseCredentialsStore
{

    @Autowired
    IDatabaseCredentialsRepository repo;

    public List<DatabaseCredentialStored> getAll()
    {
        List<DatabaseCredentialStored> ret = new ArrayList<>();
        // Copies the repository's Iterable into a List.
        for (DatabaseCredentialStored cc : repo.findAll())
        {
            ret.add(cc);
        }
        return ret;
    }

    public List<DatabaseCredentialsExport> getAllForExport()
    {
        List<DatabaseCredentialsExport> ret = new ArrayList<>();
        for (DatabaseCredentialStored cc : repo.findAll())
        {
            // Flattens each entity for export: credentials as a JSON string and the created date
            // via toString(), so a null created date throws NullPointerException here.
            ret.add(new DatabaseCredentialsExport(cc.getDisplayName(),
                    cc.jsonCredentialsString(),
                    cc.getCreatedBy(),
                    cc.getCreatedDate().toString(),
                    cc.getQueries()));
        }
        return ret;
    }

    public boolean existsByName(String name)
    {
        return repo.existsById(name);
    }

    public Optional<DatabaseCredentialStored> getByName(String name)
    {
        return repo.findById(name);
    }

    /**
     * Returns true whenever deleteById returns without throwing.
     */
    public boolean deleteByName(String name)
    {
        repo.deleteById(name);
        return true;
    }

    @Transactional(readOnly = false)
    public DatabaseCredentialStored addOrReplace(DatabaseCredentialStored cc, Set<DBQuery> queries)
    {
        // Mutates the caller's entity before saving; callers should use the returned instance.
        cc.setQueries(queries);
        return repo.save(cc);
    }

    @Transactional(readOnly = false)
    public DatabaseCredentialStored updateQueries(String name, String displayname, Set<DBQuery> queries)
    {
        // Looks up by displayname and returns null when no entry exists, so callers must check for
        // null; get() follows the existence check in the same transaction.
        if (existsByName(displayname))
        {
            DatabaseCredentialStored ret = getByName(displayname).get();
            return addOrReplace(ret, queries);
        }
        return null;
    }

}
