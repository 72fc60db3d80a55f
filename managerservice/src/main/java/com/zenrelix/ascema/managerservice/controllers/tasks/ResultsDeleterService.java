/*
 * Deletes stored results for a task instance. Instances with the database-search command type go
 * to the database results store, and every other command type goes to the general stored-result
 * store. Whole-instance deletion also clears the instance's unprocessable results, while
 * per-device deletion does not.
 */
package com.zenrelix.ascema.managerservice.controllers.tasks;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerpersistence.DatabaseResultsStore;
import com.zenrelix.ascema.managerpersistence.StoredResultStore;
import com.zenrelix.ascema.managerservice.controllers.results.UnprocessableResultsManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class ResultsDeleterService {

  /**
   * The stores are lazily injected, so each one is resolved on first use rather than at startup.
   */
  @Autowired
  @Lazy
  private StoredResultStore resultsStore;
  @Autowired
  @Lazy
  private DatabaseResultsStore dbResultsStore;
  @Autowired
  @Lazy
  private UnprocessableResultsManager unprocessableManager;

  public void deleteAllResultsForTaskInstance(TaskInstance inst) {
    if (inst.getCommandType().equals(BaseCommand.CommandType.DATABASE_SEARCH)) {
      // database search results are kept in their own store
      dbResultsStore.deleteAllResultsForTaskInstance(inst.getUid());
    } else {
      resultsStore.deleteAllResultsForTaskInstance(inst.getUid());
      unprocessableManager.deleteByTaskInstanceId(inst.getUid());
    }

  }

  /**
   * Only this device's results are removed; the other devices of the same instance keep theirs.
   */
  public void deleteAllResultsForTaskInstanceAndDeviceId(TaskInstance inst, String deviceId) {
    if (inst.getCommandType().equals(BaseCommand.CommandType.DATABASE_SEARCH)) {
      // database search results are kept in their own store
      dbResultsStore.deleteAllResultsForTaskInstanceAndDeviceId(inst.getUid(), deviceId);
    } else {
      resultsStore.deleteAllResultsForTaskInstanceAndDeviceId(inst.getUid(), deviceId);
    }

  }
}
