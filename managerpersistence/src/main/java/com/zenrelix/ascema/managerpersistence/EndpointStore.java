/*
 * Caches device registrations in a ConcurrentHashMap keyed by device id. The map is filled from
 * IDeviceRegistrationRepository at startup and updated on saves, so most reads come from memory. A
 * device counts as managed on this node when its manager UUID is null or empty, the node's UUID
 * from SettingsFile is empty, or the two match. Reads set isManagedOnThisNode on the cached object
 * and drop remote devices unless includeRemote is set. Deletion is soft, and includeDeleted
 * decides whether marked devices appear; writers are synchronized, readers are not.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.QuietTimeConfiguration;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class EndpointStore
{

    @Autowired
    private IDeviceRegistrationRepository repo;

    /**
     * Holds the live entity objects, which are returned to callers directly, so the flags set on
     * reads are visible to every holder.
     */
    private final ConcurrentMap<String, DeviceRegistration> cache = new ConcurrentHashMap<>();

    @PostConstruct
    public void afterPropertiesSet() throws Exception
    {
        init();
    }

    private void init()
    {
        for (DeviceRegistration dev : repo.findAll())
        {
            dev.setSyncFolders(dev.getSyncFolders());
            cache.put(dev.getDeviceId(), dev);
        }
    }

    public Optional<DeviceRegistration> getDeviceRegFromId(String deviceId, boolean includeDeleted, boolean includeRemote)
    {
        // Cache hit path: the local/remote test and flag update happen before the deleted check
        // below.
        DeviceRegistration ret = cache.get(deviceId);
        String uuid = SettingsFile.getInstance().getUUID();
        if (ret != null)
        {
            // is it remote?
            if (ret.getManagerUUID() == null || ret.getManagerUUID().isEmpty() || uuid.isEmpty() || uuid.equals(ret.getManagerUUID()))
            {
                ret.setIsManagedOnThisNode(true);
            } else
            {
                if (!includeRemote)
                {
                    // A remote device, when remote ones are excluded, falls through to the
                    // repository lookup, where it is returned only if its own isManagedOnThisNode
                    // is true.
                    ret = null;
                } else
                {
                    ret.setIsManagedOnThisNode(false);
                }

            }
        }
        if (ret == null)
        {
            // A registration found only in the repository is returned without being added to the
            // cache.
            ret = repo.findByDeviceId(deviceId);
            if (ret != null)
            {
                if (!includeDeleted && ret.isDeleted())
                {
                    return Optional.empty();
                }
                if (!includeRemote && !ret.isIsManagedOnThisNode())
                {
                    return Optional.empty();
                }
                return Optional.of(ret);
            } else
            {
                return Optional.empty();
            }
        } else
        {
            // A cached, deleted device is hidden unless includeDeleted is set.
            if (!includeDeleted && ret.isDeleted())
            {
                return Optional.empty();
            }
            return Optional.of(ret);
        }
    }

    @Transactional
    public synchronized DeviceRegistration save(DeviceRegistration req)
    {
        //add to in mem 
        repo.save(req);
        // Caches the passed object rather than the return value of repo.save.
        cache.put(req.getDeviceId(), req);

        return req;
    }

    @Transactional
    public synchronized boolean setCloudCredentials(DeviceRegistration reg, CloudCredentials cc)
    {
        reg.setCloudCredentials(cc.toJSON());
        // Keeps the instance returned by save, so the cache holds the persisted entity.
        reg = repo.save(reg);
        cache.put(reg.getDeviceId(), reg);

        return true;
    }

    @Transactional
    public synchronized boolean setQuietTimes(DeviceRegistration reg, QuietTimeConfiguration qt)
    {
        reg.setQuietTimes(qt.toJSON());
        reg = repo.save(reg);
        cache.put(reg.getDeviceId(), reg);

        return true;
    }

    @Transactional
    public synchronized boolean delete(DeviceRegistration reg)
    {
        // Marks the passed object as deleted and saves it; the cache is not written, so a cached
        // entry shows the deletion only if it is this same instance.
        reg.delete();
        repo.save(reg);
        return true;
    }

    public List<DeviceRegistration> getAllWithManagerName(String managerName)
    {
        // Queries the repository directly, not the cache, and only for rows not marked deleted.
        return repo.findByDeletedAndManagerName(false, managerName);
    }

    public List<DeviceRegistration> getAll(boolean includeRemote, boolean includeDeleted)
    {
        String uuid = SettingsFile.getInstance().getUUID();
        List<DeviceRegistration> ret = new ArrayList<>();
        Iterator<DeviceRegistration> iter = cache.values().iterator();
        iter.forEachRemaining(s ->
        {
            if (!includeDeleted && s.isDeleted())
            {
                return;
            }
            // Example: node UUID "A" and device UUID "B" is remote; device UUID "" or "A" is
            // local.
            if (s.getManagerUUID() == null || s.getManagerUUID().isEmpty() || uuid.isEmpty() || uuid.equals(s.getManagerUUID()))
            {
                s.setIsManagedOnThisNode(true);
                ret.add(s);
            } else
            {
                if (includeRemote)
                {
                    s.setIsManagedOnThisNode(false);
                    ret.add(s);
                }

            }
        });

        return ret;
    }

    public List<DeviceRegistration> getDevicesOfTypes(final List<DeviceType> types, boolean includeRemote)
    {
        String uuid = SettingsFile.getInstance().getUUID();
        List<DeviceRegistration> ret = new ArrayList<>();
        Iterator<DeviceRegistration> iter = cache.values().iterator();
        iter.forEachRemaining(s ->
        {
            // Deleted devices are always excluded here; there is no includeDeleted option.
            if (!s.isDeleted() && types.contains(s.getDeviceType()))
            {
                if (s.getManagerUUID() == null || s.getManagerUUID().isEmpty() || uuid.isEmpty() || uuid.equals(s.getManagerUUID()))
                {
                    s.setIsManagedOnThisNode(true);
                    ret.add(s);
                } else
                {
                    if (includeRemote)
                    {
                        s.setIsManagedOnThisNode(false);
                        ret.add(s);
                    }

                }
            }
        });
        return ret;
    }
}
