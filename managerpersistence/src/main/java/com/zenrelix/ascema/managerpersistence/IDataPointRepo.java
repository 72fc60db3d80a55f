/*
 * Spring Data repository over SkeletonDataPoint rows, keyed by the composite SkeletonDataPointId,
 * where one result (resultId) can own several rows told apart by matchId. Its JPQL queries support
 * a drill-down across one or more task instances. First they list the distinct values of a
 * dimension (device name, file path, pattern name, repo path, area, user name), then the distinct
 * file paths under one chosen value, then the rows for that value and one file path. Queries that
 * match a file path or pattern name by hash also take the full string, and a row is returned only
 * when both are equal. Callers must therefore hash the key the same way the stored hash was made.
 * Other methods count matches per pattern, read or change a result's display status, and
 * bulk-delete rows by result, or by task and device.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.SkeletonDataPoint;
import com.zenrelix.ascema.managerdomain.domain.SkeletonDataPointId;
import com.zenrelix.ascema.managerdomain.dto.DTOPatternCount;
import com.zenrelix.ascema.managerdomain.dto.DTOStatus;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface IDataPointRepo extends CrudRepository<SkeletonDataPoint, SkeletonDataPointId> {

    /**
     * Each result id of the task appears once however many match rows it has, giving a list in the
     * form deleteByResultIds takes.
     */
    @Query("select distinct sr.resultId from SkeletonDataPoint sr where sr.taskInstanceId = :taskId")
    List<Long> getAllResultIds(@Param("taskId") String taskId);

    /**
     * Bulk JPQL delete that bypasses entity lifecycle and the persistence context; the returned
     * int is the number of rows removed, which counts every match row of each listed result, not
     * the number of results.
     */
    @Transactional
    @Modifying
    @Query("delete from SkeletonDataPoint sr where sr.resultId in :resultIds")
    int deleteByResultIds(@Param("resultIds") List<Long> resultDeleteIds);

    /**
     * Both conditions must hold, so rows from the same device in other tasks stay; returns the
     * number of rows removed.
     */
    @Transactional
    @Modifying
    @Query("delete from SkeletonDataPoint sr where sr.taskInstanceId =:taskId and sr.deviceId=:deviceId")
    int deleteByTaskInstanceIdAndDeviceId(@Param("taskId") String taskId, @Param("deviceId") String deviceId);

    /**
     * Deletes all match rows sharing this result id; returns 0 when the id has none.
     */
    @Transactional
    @Modifying
    @Query("delete from SkeletonDataPoint sr where sr.resultId =:resultId")
    int deleteByResultId(@Param("resultId") Long resultId);

    /**
     * One DTOPatternCount per pattern name in the task: the first count is distinct results, the
     * second is rows with a non-null matchId. For rows (r1,m1), (r1,m2), (r2,m3) under pattern P
     * this yields (2, 3, P). The query relies on a DTOPatternCount constructor taking two Long
     * counts and a String.
     */
    @Query("select  new com.zenrelix.ascema.managerdomain.dto.DTOPatternCount(count(distinct sr.resultId),count(sr.matchId),sr.patternName) from SkeletonDataPoint sr where sr.taskInstanceId = :taskId group by sr.patternName")
    List<DTOPatternCount> getPatternCountsForTaskId(@Param("taskId") String taskId);

    /**
     * Returns one DTOStatus per row, not per result, so a result id recurs once for each of its
     * match rows. Like every Stream method here, it must run inside a transaction, and the stream
     * must be closed after use since it holds underlying database resources.
     */
    @Query("select  new com.zenrelix.ascema.managerdomain.dto.DTOStatus(sr.resultId,sr.displayStatus) from SkeletonDataPoint sr where sr.taskInstanceId in :taskIds and sr.deviceId = :deviceId")
    Stream<DTOStatus> getStatusAndResultIdFromTaskIdsAndDeviceId(@Param("taskIds") List<String> taskIds, @Param("deviceId") String deviceId);

    /**
     * Rows must match one of the task ids and one of the device names; the Stream queries below
     * follow the same shape for file paths, pattern names, repo paths, areas and user names.
     */
    @Query("select  sr from SkeletonDataPoint sr where sr.taskInstanceId IN :taskIds and sr.deviceName IN :deviceNames")
    Stream<SkeletonDataPoint> getAllFromTaskIdsAndDeviceNames(@Param("taskIds") List<String> taskIds, @Param("deviceNames") List<String> deviceNames);

    @Query("select  sr from SkeletonDataPoint sr where sr.taskInstanceId IN :taskIds and sr.filePath IN :filePaths")
    Stream<SkeletonDataPoint> getAllFromTaskIdsAndFilePaths(@Param("taskIds") List<String> taskIds, @Param("filePaths") List<String> filePaths);

    @Query("select  sr from SkeletonDataPoint sr where sr.taskInstanceId IN :taskIds and sr.patternName IN :patternNames")
    Stream<SkeletonDataPoint> getAllFromTaskIdsAndPatternNames(@Param("taskIds") List<String> taskIds, @Param("patternNames") List<String> patternNames);

    @Query("select  sr from SkeletonDataPoint sr where sr.taskInstanceId IN :taskIds and sr.repoPath IN :repoPaths")
    Stream<SkeletonDataPoint> getAllFromTaskIdsAndRepoPaths(@Param("taskIds") List<String> taskIds, @Param("repoPaths") List<String> repoPaths);

    @Query("select  sr from SkeletonDataPoint sr where sr.taskInstanceId IN :taskIds and sr.area IN :areas")
    Stream<SkeletonDataPoint> getAllFromTaskIdsAndAreas(@Param("taskIds") List<String> taskIds, @Param("areas") List<String> areas);

    @Query("select  sr from SkeletonDataPoint sr where sr.taskInstanceId IN :taskIds and sr.userOrOtherName IN :userOrOtherNames")
    Stream<SkeletonDataPoint> getAllFromTaskIdsAndUserNames(@Param("taskIds") List<String> taskIds, @Param("userOrOtherNames") List<String> userOrOtherNames);

    /**
     * Top level of the drill-down: the query already removes duplicates, and the Set return type
     * keeps that in the signature.
     */
    @Query("select distinct sr.deviceName from SkeletonDataPoint sr where sr.taskInstanceId in :taskIds")
    Set<String> getAllDeviceNames(@Param("taskIds") List<String> taskIds);

    @Query("select distinct sr.filePath from SkeletonDataPoint sr where sr.taskInstanceId in :taskIds")
    Set<String> getAllFilePaths(@Param("taskIds") List<String> taskIds);

    @Query("select distinct sr.patternName from SkeletonDataPoint sr where sr.taskInstanceId in :taskIds")
    Set<String> getAllPatternNames(@Param("taskIds") List<String> taskIds);

    @Query("select distinct sr.repoPath from SkeletonDataPoint sr where sr.taskInstanceId in :taskIds")
    Set<String> getAllRepoPaths(@Param("taskIds") List<String> taskIds);

    @Query("select distinct sr.area from SkeletonDataPoint sr where sr.taskInstanceId in :taskIds")
    Set<String> getAllNamedAreas(@Param("taskIds") List<String> taskIds);

    @Query("select distinct  sr.userOrOtherName from SkeletonDataPoint sr where sr.taskInstanceId in :taskIds")
    Set<String> getAllUserNames(@Param("taskIds") List<String> taskIds);

    /**
     * Second level: distinct file paths under one device name within the given tasks.
     */
    @Query("select distinct sr.filePath from SkeletonDataPoint sr where sr.taskInstanceId in :taskIds and sr.deviceName = :key")
    List<String> getAllFilePathsFromTaskIdsAndDeviceName(@Param("taskIds") List<String> taskIds, @Param("key") String deviceName);

    /**
     * Reverse direction, pattern names found in one file path. A row counts only if filePathHash
     * equals the given hash and filePath equals the string, so a hash made differently from the
     * stored one gives an empty list even for an existing path.
     */
    @Query("select distinct sr.patternName from SkeletonDataPoint sr where sr.taskInstanceId in :taskIds and sr.filePathHash = :keyHash and sr.filePath = :key")
    List<String> getAllPatternNamesFromTaskIdsAndFilePath(@Param("taskIds") List<String> taskIds, @Param("keyHash") String filePathHash, @Param("key") String filePath);

    @Query("select distinct sr.filePath from SkeletonDataPoint sr where sr.taskInstanceId in :taskIds and sr.area = :key")
    List<String> getAllFilePathsFromTaskIdsAndArea(@Param("taskIds") List<String> taskIds, @Param("key") String area);

    /**
     * Same hash-and-string rule as above, applied to the pattern name.
     */
    @Query("select distinct sr.filePath from SkeletonDataPoint sr where sr.taskInstanceId in :taskIds and sr.patternNameHash= :keyHash and sr.patternName = :key")
    List<String> getAllFilePathsFromTaskIdsAndPatternName(@Param("taskIds") List<String> taskIds, @Param("keyHash") String patternNameHash, @Param("key") String patternName);

    @Query("select distinct sr.filePath from SkeletonDataPoint sr where sr.taskInstanceId in :taskIds and sr.repoPath = :key")
    List<String> getAllFilePathsFromTaskIdsAndRepoPath(@Param("taskIds") List<String> taskIds, @Param("key") String repoPath);

    @Query("select distinct sr.filePath from SkeletonDataPoint sr where sr.taskInstanceId in :taskIds and sr.userOrOtherName = :key")
    List<String> getAllFilePathsFromTaskIdsAndUserName(@Param("taskIds") List<String> taskIds, @Param("key") String userName);

    /**
     * Third level: full rows for one device name and one file path, matched on the path hash and
     * on the path itself.
     */
    @Query("select sr from SkeletonDataPoint sr where sr.taskInstanceId IN :taskIds and sr.deviceName = :topLevelKey and sr.filePathHash = :keyHash and sr.filePath = :interKey")
    List<SkeletonDataPoint> getAllFromTaskIdsAndDeviceNameAndFilePath(@Param("taskIds") List<String> taskIds,
                                                                               @Param("topLevelKey") String deviceName, @Param("keyHash") String filePathHash, @Param("interKey") String filePath);


    /**
     * Both hash-and-string pairs must match, so four key arguments are needed besides the task
     * ids.
     */
    @Query("select sr from SkeletonDataPoint sr where sr.taskInstanceId IN :taskIds and sr.filePathHash = :topLevelKeyHash and sr.filePath = :topLevelKey and sr.patternNameHash =:keyHash and sr.patternName = :interKey")
    List<SkeletonDataPoint> getAllFromTaskIdsAndFilePathAndPatternName(@Param("taskIds") List<String> taskIds, @Param("topLevelKeyHash") String filePathHash, @Param("topLevelKey") String filePath,
                                                                                @Param("keyHash") String patternNameHash, @Param("interKey") String patternName);


    @Query("select sr from SkeletonDataPoint sr where sr.taskInstanceId IN :taskIds and sr.area = :topLevelKey and sr.filePathHash = :keyHash and sr.filePath = :interKey")
    List<SkeletonDataPoint> getAllFromTaskIdsAndAreaAndFilePath(@Param("taskIds") List<String> taskIds,
                                                                         @Param("topLevelKey") String area, @Param("keyHash") String filePathHash, @Param("interKey") String filePath);

    /**
     * Here the pattern name is compared as a plain string, and only the file path is checked
     * against its hash.
     */
    @Query("select sr from SkeletonDataPoint sr where sr.taskInstanceId IN :taskIds and sr.patternName = :topLevelKey and sr.filePathHash = :keyHash and sr.filePath = :interKey")
    List<SkeletonDataPoint> getAllFromTaskIdsAndPatternNameAndFilePath(@Param("taskIds") List<String> taskIds,
                                                                                @Param("topLevelKey") String patternName, @Param("keyHash") String filePathHash, @Param("interKey") String filePath);

    @Query("select sr from SkeletonDataPoint sr where sr.taskInstanceId IN :taskIds and sr.repoPath = :topLevelKey and sr.filePathHash = :keyHash and sr.filePath = :interKey")
    List<SkeletonDataPoint> getAllFromTaskIdsAndRepoPathAndFilePath(@Param("taskIds") List<String> taskIds,
                                                                             @Param("topLevelKey") String repoPath, @Param("keyHash") String filePathHash, @Param("interKey") String filePath);

    @Query("select sr from SkeletonDataPoint sr where sr.taskInstanceId IN :taskIds and sr.userOrOtherName = :topLevelKey and sr.filePathHash = :keyHash and sr.filePath = :interKey")
    List<SkeletonDataPoint> getAllFromTaskIdsAndUserNameAndFilePath(@Param("taskIds") List<String> taskIds,
                                                                             @Param("topLevelKey") String userName, @Param("keyHash") String filePathHash, @Param("interKey") String filePath);


    /*
     *  Device Id
     */

    @Query("select distinct sr.filePath from SkeletonDataPoint sr where sr.taskInstanceId in :taskIds and sr.deviceId = :deviceId")
    List<String> getAllFilePathsFromTaskIdsAndDeviceId(@Param("taskIds") List<String> taskIds, @Param("deviceId") String deviceId);

    /**
     * Same as the device-name version, but keyed by deviceId instead of deviceName.
     */
    @Query("select sr from SkeletonDataPoint sr where sr.taskInstanceId IN :taskIds and sr.deviceId = :deviceId and sr.filePathHash =:pathHash and sr.filePath = :filePath")
    List<SkeletonDataPoint> getAllFromTaskIdsAndDeviceIdAndFilePath(@Param("taskIds") List<String> taskIds,
                                                                             @Param("deviceId") String deviceId, @Param("pathHash") String pathHash, @Param("filePath") String filePath);

    /*
     *  User Id
     */

    @Query("select distinct sr.filePath from SkeletonDataPoint sr where sr.taskInstanceId in :taskIds and sr.userId = :userId")
    List<String> getAllFilePathsFromTaskIdsAndUserId(@Param("taskIds") List<String> taskIds, @Param("userId") String userId);

    /**
     * Same as the device-name version, but keyed by userId instead of the user or other name.
     */
    @Query("select sr from SkeletonDataPoint sr where sr.taskInstanceId IN :taskIds and sr.userId = :userId and sr.filePathHash = :pathHash and sr.filePath = :filePath")
    List<SkeletonDataPoint> getAllFromTaskIdsAndUserIdAndFilePath(@Param("taskIds") List<String> taskIds,
                                                                           @Param("userId") String userId, @Param("pathHash") String pathHash, @Param("filePath") String filePath);

    /* Status Updates
     */

    @Transactional
    @Modifying(clearAutomatically = true)
    @Query("update SkeletonDataPoint u set u.displayStatus = :status where u.resultId = :resultId")
    void updateStatusForResult(@Param("resultId") Long resultId, @Param("status") String status);

    /**
     * Compare-and-set on status: only rows of the result still holding oldStatus change, and the
     * returned count tells the caller whether the change took place. 0 means the status already
     * differed or the result has no rows; two match rows in state NEW with oldStatus NEW give 2.
     * clearAutomatically empties the persistence context afterwards, so entities loaded earlier
     * must be read again to see the new status.
     */
    @Transactional
    @Modifying(clearAutomatically = true)
    @Query("update SkeletonDataPoint u set u.displayStatus = :status where u.resultId = :resultId and u.displayStatus = :oldstatus")
    int updateStatusForResultWhereOldStatus(@Param("resultId") Long resultId, @Param("status") String status, @Param("oldstatus") String oldStatus);

    @Modifying(clearAutomatically = true)
    @Query("update SkeletonDataPoint u set u.displayStatus = :status where u.resultId = :resultId and u.matchId = :matchId")
    int updateStatusForResultAndMatch(@Param("resultId") Long SkeletonDataPointId, @Param("matchId") Long matchId, @Param("status") String status);
}
