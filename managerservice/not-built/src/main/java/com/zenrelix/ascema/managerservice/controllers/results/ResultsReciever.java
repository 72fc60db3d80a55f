/*
 * Dispatches each incoming result, by its result-type tag, to the service that handles that kind.
 * Retrieval, quarantine and embedding results go straight to their controllers. Search and
 * database results are stored first and then announced on the message bus. Unprocessable and
 * password-protected results go to the unprocessable-results manager, and confirm results are
 * processed and then announced. The boolean returned tells the caller whether the result was
 * accepted.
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
public class ResultsReciever
{    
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
     * Each arrow case runs on its own with no fall-through. A null result throws
     * NullPointerException, and a result whose type tag doesn't match its class throws
     * ClassCastException at the cast. Unknown types return false.
     */
    public boolean addResult(BaseResult result) {
        switch (result.getResultType()) {
            case RETRIEVAL_RESULT -> {
                RetrievalResult rr = (RetrievalResult) result;
                return fileRetrievalManager.addResult(rr);
            }
            
            // Both tags carry a SearchResult. The event is posted after processing whatever
            // processSearchResult returned, so subscribers hear of the result even when that call
            // returned false.
            case SEARCH_RESULT, RT_PROTECT_RESULT -> {
                SearchResult sr = (SearchResult) result;
                boolean ret = resultsManager.processSearchResult(sr);
                MessageBus.getBus().post(new ResultsAvailableEvent(sr));
                return ret;
            }
            
            // Same order as search results: store first, then post the event, then return the
            // store's outcome.
            case DATABASE_RESULT -> {
                DatabaseSearchResult sr = (DatabaseSearchResult) result;
                boolean ret = dbResultsMgr.storeResult(sr);
                MessageBus.getBus().post(new DatabaseResultsAvailableEvent(sr));
                return ret;
            }
            
            // This case and the next two have no return of their own, so control reaches the final
            // return true.
            case UNPROCESSABLE_FILE_RESULT -> {
                unprocessableManager.addResult((UnprocessableFileResult) result); 
            }
            
            case PASSWORD_PROTECTED_RESULT -> {
                unprocessableManager.addResult((PasswordProtectedResult) result);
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
            
            default -> {
                return false;
            }
        }
        
        // Reached only by the unprocessable, password-protected and confirm cases.
        return true;
    }
}
