/*
 * Routes each incoming result, by its result type, to the component that stores or applies it. For
 * search, database, unprocessable, password-protected and confirm results, it then posts a
 * matching event on the message bus. The returned flag is the handler's own result for retrieval,
 * search and database results, false for an unhandled type, and true otherwise.
 */
package com.zenrelix.ascema.managerservice.controllers.results;

import com.zenrelix.ascema.endpointcommon.database.DatabaseSearchResult;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmResult;
import com.zenrelix.ascema.endpointcommon.domain.EmbeddingResult;
import com.zenrelix.ascema.endpointcommon.domain.PasswordProtectedResult;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineResult;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalResult;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.UnprocessableFileResult;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerevents.ConfirmResultEvent;
import com.zenrelix.ascema.managerevents.DatabaseResultsAvailableEvent;
import com.zenrelix.ascema.managerevents.ResultsAvailableEvent;
import com.zenrelix.ascema.managerservice.controllers.DatabaseSearchController;
import com.zenrelix.ascema.managerservice.controllers.KnowledgeBaseController;
import com.zenrelix.ascema.managerservice.controllers.retrieval.FileRetrievalManager;
import com.zenrelix.ascema.managerservice.controllers.tasks.actions.QuarantineController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ResultsReciever {

    @Autowired
    private ResultsManager resultsManager;
    @Autowired
    private DatabaseSearchController dbResultsMgr;

    @Autowired
    private UnprocessableResultsManager unprocessableManager;

    @Autowired
    private FileRetrievalManager fileRetrievalManager;

    @Autowired
    private QuarantineController qManager;

    @Autowired
    private KnowledgeBaseController knowledgeBaseController;

    /**
     * The result is cast to the class that matches its type, so a type that disagrees with the
     * object's class raises ClassCastException.
     */
    public boolean addResult(BaseResult result) {
        switch (result.getResultType()) {

            case RETRIEVAL_RESULT -> {
                RetrievalResult rr = (RetrievalResult) result;
                // Retrieval results post no event here.
                return fileRetrievalManager.addResult(rr);
            }
            // Real-time protection and search results share one handler. The event is posted even
            // when processing returns false, and that value is returned afterwards.
            case RT_PROTECT_RESULT, SEARCH_RESULT -> {
                SearchResult sr = (SearchResult) result;
                boolean ret = resultsManager.processSearchResult(sr);
                MessageBus.getBus().post(new ResultsAvailableEvent(sr));
                return ret;
            }
            case DATABASE_RESULT -> {
                DatabaseSearchResult sr = (DatabaseSearchResult) result;
                boolean ret = dbResultsMgr.storeResult(sr);
                MessageBus.getBus().post(new DatabaseResultsAvailableEvent(sr));
                return ret;
            }
            // This case, PASSWORD_PROTECTED_RESULT and CONFIRM_RESULT leave the switch without
            // returning and reach the final return true.
            case UNPROCESSABLE_FILE_RESULT -> {
                unprocessableManager.addResult((UnprocessableFileResult) result);
                MessageBus.getBus().post(new ResultsAvailableEvent(result));
            }
            case PASSWORD_PROTECTED_RESULT -> {
                unprocessableManager.addResult((PasswordProtectedResult) result);
                MessageBus.getBus().post(new ResultsAvailableEvent(result));
            }
            case CONFIRM_RESULT -> {
                ConfirmResult res = (ConfirmResult) result;
                resultsManager.processConfirmResult(res);
                MessageBus.getBus().post(new ConfirmResultEvent(res));
            }
            case QUARANTINE_RESULT -> {
                QuarantineResult res = (QuarantineResult) result;
                qManager.updateResult(res);
                return true;
            }
            case EMBEDDING_RESULT -> {
                knowledgeBaseController.addDocument((EmbeddingResult) result);
                return true;
            }
            // Unrecognized types are not stored and report false.
            default ->
                {
                return false;
            }
        }
        return true;
    }
}
