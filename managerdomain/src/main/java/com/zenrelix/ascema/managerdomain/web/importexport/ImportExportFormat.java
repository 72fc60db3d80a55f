/*
 * Gathers every exportable kind of configuration into one serializable document: four lists of
 * task templates split by purpose, realtime task instances, patterns, file extension groups,
 * device and database credentials, ignore-path collections, pattern ignores, context words and
 * classification labels. Each list starts empty and is built either by the add methods, which
 * append to whatever list the field holds at that moment, or by a setter that swaps in a whole
 * list. Getters hand back the live list, so changes a caller makes through them alter this
 * document.
 */
package com.zenrelix.ascema.managerdomain.web.importexport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ImportExportFormat implements Serializable{
    private static final long serialVersionUID = 1L;
    /**
     * search, retrieval, database and knowledgebase all hold the same TaskTemplateExport type, so
     * the list a template sits in is the only thing that records its category; adding to the wrong
     * one files it under the wrong kind.
     */
    private List<TaskTemplateExport> search = new ArrayList<>();
    private List<TaskTemplateExport> retrieval = new ArrayList<>();
    private List<TaskTemplateExport> database = new ArrayList<>();
    private List<TaskTemplateExport> knowledgebase = new ArrayList<>();
    private List<RTTaskInstanceExport> realtime = new ArrayList<>();
    private List<PatternExport> patterns = new ArrayList<>();
    private List<FileExtExport> extensions = new ArrayList<>();
    private List<CredentialsExport> credentials = new ArrayList<>();
    private List<DatabaseCredentialsExport> dbCredentials = new ArrayList<>();
    private List<PathCollectionExport> ignorePaths = new ArrayList<>();
    private List<PatternIgnoreExport> patternIgnores = new ArrayList<>();
    private List<ContextWordExport> contextWords = new ArrayList<>();
    private List<ClassificationLabelExport> classificationLabels = new ArrayList<>();
    

    /**
     * Leaves every list at its empty initial value, so a fresh document holds thirteen empty lists
     * rather than nulls.
     */
    public ImportExportFormat() {
    }

    public List<PatternExport> getPatterns() {
        return patterns;
    }

    /**
     * Replaces the list object itself; a later addPattern appends to the passed list, and a null
     * argument makes that call throw NullPointerException.
     */
    public void setPatterns(List<PatternExport> patterns) {
        this.patterns = patterns;
    }
    
    public void addPattern(PatternExport pat){
        this.patterns.add(pat);
    }

    /**
     * @return the search
     */
    public List<TaskTemplateExport> getSearch() {
        return search;
    }
    
    /**
     * Appends in call order, so templates keep the order in which they were added.
     */
    public void addSearchTemplate(TaskTemplateExport tt){
        this.search.add(tt);
    }

    /**
     * @param search the search to set
     */
    public void setSearch(List<TaskTemplateExport> search) {
        this.search = search;
    }

    /**
     * @return the retrieval
     */
    public List<TaskTemplateExport> getRetrieval() {
        return retrieval;
    }
    
    public void addRetrievalTemplate(TaskTemplateExport tt){
        this.retrieval.add(tt);
    }

    /**
     * @param retrieval the retrieval to set
     */
    public void setRetrieval(List<TaskTemplateExport> retrieval) {
        this.retrieval = retrieval;
    }

    /**
     * @return the database
     */
    public List<TaskTemplateExport> getDatabase() {
        return database;
    }

    public void setDatabase(List<TaskTemplateExport> database) {
        this.database = database;
    }
    
    public void addDatabaseTemplate(TaskTemplateExport tt){
        this.database.add(tt);
    }
    
    public List<TaskTemplateExport> getKnowledgebase(){
        return this.knowledgebase;
    }
    
    public void setKnowledgebase(List<TaskTemplateExport> kb){
        this.knowledgebase = kb;
    }
    
    public void addKnowledgebaseTemplate(TaskTemplateExport tt){
        this.knowledgebase.add(tt);
    }

    public List<RTTaskInstanceExport> getRealtime() {
        return realtime;
    }
    
    /**
     * Realtime entries are whole task instances rather than templates, so they use
     * RTTaskInstanceExport.
     */
    public void addRealtimeInstance(RTTaskInstanceExport tt){
        this.realtime.add(tt);
    }

    public void setRealtime(List<RTTaskInstanceExport> realtime) {
        this.realtime = realtime;
    }

    /**
     * @return the extensions
     */
    public List<FileExtExport> getExtensions() {
        return extensions;
    }
    
    /**
     * extensions holds FileExtExport groups, each a display name with its extension set.
     */
    public void addExtension(FileExtExport e){
        this.extensions.add(e);
    }

    /**
     * @param extensions the extensions to set
     */
    public void setExtensions(List<FileExtExport> extensions) {
        this.extensions = extensions;
    }

    /**
     * Appends with no check for duplicates, so the same credential added twice appears twice.
     */
    public void addCredential(CredentialsExport ex) {
        credentials.add(ex);
    }
    
    public void addDbCredential(DatabaseCredentialsExport ex){
        dbCredentials.add(ex);
    }

    /**
     * @return the credentials
     */
    public List<CredentialsExport> getCredentials() {
        return credentials;
    }

    /**
     * @param credentials the credentials to set
     */
    public void setCredentials(List<CredentialsExport> credentials) {
        this.credentials = credentials;
    }

    /**
     * @return the dbCredentials
     */
    public List<DatabaseCredentialsExport> getDbCredentials() {
        return dbCredentials;
    }

    public void setDbCredentials(List<DatabaseCredentialsExport> dbcredentials) {
        this.dbCredentials = dbcredentials;
    }

    /**
     * ignorePaths holds PathCollectionExport entries, each a named collection of saved paths.
     */
    public void addIgnorePath(PathCollectionExport ex) {
        ignorePaths.add(ex);
    }

    /**
     * @return the ignorePaths
     */
    public List<PathCollectionExport> getIgnorePaths() {
        return ignorePaths;
    }

    /**
     * @param ignorePaths the ignorePaths to set
     */
    public void setIgnorePaths(List<PathCollectionExport> ignorePaths) {
        this.ignorePaths = ignorePaths;
    }

    /**
     * @return the patternIgnores
     */
    public List<PatternIgnoreExport> getPatternIgnores() {
        return patternIgnores;
    }

    /**
     * @param patternIgnores the patternIgnores to set
     */
    public void setPatternIgnores(List<PatternIgnoreExport> patternIgnores) {
        // patternIgnores, contextWords and classificationLabels are filled only through their
        // setters or by changing the list their getter returns.
        this.patternIgnores = patternIgnores;
    }

    /**
     * @return the contextWords
     */
    public List<ContextWordExport> getContextWords() {
        return contextWords;
    }

    /**
     * @param contextWords the contextWords to set
     */
    public void setContextWords(List<ContextWordExport> contextWords) {
        this.contextWords = contextWords;
    }

    /**
     * @return the classificationLabels
     */
    public List<ClassificationLabelExport> getClassificationLabels() {
        // Returns the live list, like the other getters, or null if a setter stored null.
        return classificationLabels;
    }

    /**
     * @param classificationLabels the classificationLabels to set
     */
    public void setClassificationLabels(List<ClassificationLabelExport> classificationLabels) {
        this.classificationLabels = classificationLabels;
    }
}
