/*
 * Buckets task instances by command type as they are added, then answers queries for the latest
 * instances per template. Each search-type instance goes into a list keyed by its parent template
 * id, protect instances share one flat list, and every other type goes into a catch-all map keyed
 * the same way. The query methods that read the search maps first sort them newest first by
 * creation time and then walk each list from its head, so instances added after an earlier query
 * are still ordered correctly. The maps and lists are plain unsynchronized collections.
 */
package com.zenrelix.ascema.managerpersistence.tasks;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keep track of latest of each job type running
 */
public class LatestTaskInstanceCollection {
    private final static Logger LOG = Logger.getLogger(LatestTaskInstanceCollection.class.getName());

    /**
     * Protect instances in insertion order; they are never sorted and are returned whole rather
     * than one per template.
     */
    private final List<TaskInstance> realTime = new ArrayList<>();
    /**
     * Each search map goes from parent template id to its instances. A list is created only when
     * its first instance is added, so no list in these maps is ever empty.
     */
    private final Map<String, List<TaskInstance>> retrievalByTask = new HashMap<>();
    private final Map<String, List<TaskInstance>> unifiedByTask = new HashMap<>();
    private final Map<String, List<TaskInstance>> databaseByTask = new HashMap<>();
    private final Map<String, List<TaskInstance>> knowledgeBaseByTask  = new HashMap<>();
    // everything else, keyed by parent template id
    private final Map<String, List<TaskInstance>> others  = new HashMap<>();

    public LatestTaskInstanceCollection() {
    }

    /**
     * Routes by command type; a null command type makes the switch throw NullPointerException,
     * while a null parent template id is accepted as an ordinary HashMap key.
     */
    public void add(TaskInstance ti) {
        switch ( ti.getCommandType() ) {
            case PROTECT:
                realTime.add(ti);
                break;
            case UNIFIED_SEARCH:
                // Create the template's list on first sight so the get below never returns null.
                if ( !unifiedByTask.containsKey(ti.getParentTemplateId()) ) {
                    unifiedByTask.put(ti.getParentTemplateId(), new ArrayList<>());
                }
                List<TaskInstance> list = unifiedByTask.get(ti.getParentTemplateId());
                list.add(ti);
                break;
            case KNOWLEDGEBASE_SEARCH:
                if  ( !knowledgeBaseByTask.containsKey(ti.getParentTemplateId()) ) {
                    knowledgeBaseByTask.put(ti.getParentTemplateId(), new ArrayList<>());
                }
                list = knowledgeBaseByTask.get(ti.getParentTemplateId());
                list.add(ti);
                break;
            case DATABASE_SEARCH:
                if  ( !databaseByTask.containsKey(ti.getParentTemplateId()) ) {
                    databaseByTask.put(ti.getParentTemplateId(), new ArrayList<>());
                }
                list = databaseByTask.get(ti.getParentTemplateId());
                list.add(ti);
                break;
            case RETRIEVAL:
                if ( !retrievalByTask.containsKey(ti.getParentTemplateId()) ) {
                    retrievalByTask.put(ti.getParentTemplateId(), new ArrayList<>());
                }
                list = retrievalByTask.get(ti.getParentTemplateId());
                list.add(ti);
                break;
            // Every type without its own case, including PERFORM_ACTIONS, lands here;
            // getLatestRunnableTasks later reads it only under the built-in perform-actions
            // template name.
            default:
                if ( !others.containsKey(ti.getParentTemplateId()) ) {
                    others.put(ti.getParentTemplateId(), new ArrayList<>());
                }
                others.get(ti.getParentTemplateId()).add(ti);
                break;
        }
    }

    // sorts each list newest first
    private void sort() {
        // Comparing rhs to lhs reverses the natural order of getCreated, so index 0 is the most
        // recently created. Collections.sort is stable, so equal timestamps keep insertion order.
        // realTime and others are never sorted.
        for ( List<TaskInstance> list : unifiedByTask.values() ) {
            Collections.sort(list, (lhs, rhs) -> {
                return rhs.getCreated().compareTo(lhs.getCreated());
            });
        }
        for ( List<TaskInstance> list : retrievalByTask.values() ) {
            Collections.sort(list, (lhs, rhs) -> {
                return rhs.getCreated().compareTo(lhs.getCreated());
            });
        }
        for ( List<TaskInstance> list : databaseByTask.values() ) {
            Collections.sort(list, (lhs, rhs) -> {
                return rhs.getCreated().compareTo(lhs.getCreated());
            });
        }
        for ( List<TaskInstance> list : knowledgeBaseByTask.values() ) {
            Collections.sort(list, (lhs, rhs) -> {
                return rhs.getCreated().compareTo(lhs.getCreated());
            });
        }
    }

    /**
     * Returns one list per unified search template, in HashMap iteration order. Each list holds
     * the newest instance and the ones after it while they are partial, up to and including the
     * first non-partial one. For example, sorted [D partial, C partial, B complete, A complete]
     * yields [D, C, B]; if all are partial, the whole list is returned.
     */
    public List<List<TaskInstance>> getLatestSearchsTasksWithPartial() {
        sort();
        List<List<TaskInstance>> ret = new ArrayList<>();
        for ( List<TaskInstance> list : unifiedByTask.values() ) {
            List<TaskInstance> retList = new ArrayList<>();
            ListIterator<TaskInstance> iter = list.listIterator();
            while ( iter.hasNext() ) {
                TaskInstance sum = iter.next();

                retList.add(sum);
                if ( !sum.isPartialResults() ) {
                    break;
                }
            }
            ret.add(retList);
        }
        return ret;
    }

    // inserting partial ones if there
    public List<TaskInstance> getLatestSearchTasksWithPartial(String templateId) {
        // Same walk as getLatestSearchsTasksWithPartial but for one template; an unknown template
        // id gives a new empty list, not null.
        List<TaskInstance> activePlans = new ArrayList<>();

        // sort them
        sort();

        List<TaskInstance> list = unifiedByTask.get(templateId);
        if ( null == list ) {
            return activePlans;
        }

        // else sorted descending... want latest one plus any before it which are partial
        ListIterator<TaskInstance> iter = list.listIterator();
        while ( iter.hasNext() ) {
            TaskInstance sum = iter.next();

            activePlans.add(sum);
            if ( !sum.isPartialResults() ) {
                // past the latest one
                break;
            }
        }
        return activePlans;
    }

    /**
     * Unlike getLatestRunnableTasks, this sorts only when UNIFIED_SEARCH is requested and ignores
     * allDone. A type repeated in commandTypes adds its instances again. Types other than PROTECT
     * and UNIFIED_SEARCH contribute nothing and only log a warning.
     */
    public List<TaskInstance> getLatestTasksIncludingPartial(List<BaseCommand.CommandType> commandTypes) {
        List<TaskInstance> activePlans = new ArrayList<>();
        // for all, return last one even if any partials
        for (BaseCommand.CommandType type : commandTypes ) {
            switch ( type ) {
                case PROTECT:
                    // Adds every protect instance, not just the latest.
                    activePlans.addAll(realTime);
                    break;
                case UNIFIED_SEARCH:
                    // sort them
                    sort();

                    // Same newest-first walk as getLatestSearchsTasksWithPartial, but flattened
                    // into one list across all templates.
                    for ( List<TaskInstance> list : unifiedByTask.values() ) {
                        ListIterator<TaskInstance> iter = list.listIterator();

                        while ( iter.hasNext() ) {
                            TaskInstance sum = iter.next();
                            activePlans.add(sum);
                            if ( !sum.isPartialResults() ) {
                                // past the latest one
                                break;
                            }
                        }
                    }
                    break;
                default:
                    LOG.log(Level.WARNING, "Not handled getLatestTasks {0}", type);
                    break;
            }
        }

        return activePlans;
    }
    
    /**
     * For each requested search type, returns the newest instance of every template unless that
     * instance reports allDone; older instances of the same template are never considered. PROTECT
     * adds all protect instances. Types without a case here are skipped silently, and repeated
     * types add duplicates.
     */
    public List<TaskInstance> getLatestRunnableTasks(List<BaseCommand.CommandType> commandTypes) {
        // sort them
        sort();
        
        List<TaskInstance> activePlans = new ArrayList<>();
        for (BaseCommand.CommandType type : commandTypes ) {
            switch ( type ) {
                case PROTECT:
                    activePlans.addAll(realTime);
                    break;
                case UNIFIED_SEARCH:
                    for ( String templateUUID: unifiedByTask.keySet() ) {
                        // should be sorted already
                        TaskInstance instance = unifiedByTask.get(templateUUID).get(0);

                        // get(0) always has an element because lists are only created by add, and
                        // after sort() it is the newest. If the newest instance is allDone, the
                        // template contributes nothing.
                        boolean add = !instance.allDone();
                        if ( add ) {
                            activePlans.add(instance);
                        }
                    }
                    break;
                case KNOWLEDGEBASE_SEARCH:
                    for ( String templateUUID: knowledgeBaseByTask.keySet() ) {
                        // should be sorted already
                        TaskInstance instance = knowledgeBaseByTask.get(templateUUID).get(0);

                        boolean add = !instance.allDone();
                        if ( add ) {
                            activePlans.add(instance);
                        }
                    }
                    break;
                case DATABASE_SEARCH:
                    for ( String templateUUID: databaseByTask.keySet() ) {
                        // should be sorted already
                        TaskInstance instance = databaseByTask.get(templateUUID).get(0);

                        boolean add = !instance.allDone();
                        if ( add ) {
                            activePlans.add(instance);
                        }
                    }
                    break;
                case RETRIEVAL:
                    for ( String templateUUID: retrievalByTask.keySet() ) {
                        // should be sorted already
                        TaskInstance instance = retrievalByTask.get(templateUUID).get(0);

                        boolean add = !instance.allDone();
                        if ( add ) {
                            activePlans.add(instance);
                        }
                    }
                    break;
                case PERFORM_ACTIONS:
                    // Perform-actions instances are read only under this fixed key, in insertion
                    // order and without the allDone filter.
                    if ( others.containsKey(BuiltInTemplateNames.PERFORM_ACTIONS_TEMPLATE) ) {
                        activePlans.addAll(others.get(BuiltInTemplateNames.PERFORM_ACTIONS_TEMPLATE));
                    }
                    break;
            }
        }

        return activePlans;
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter this collection.
     */
    public List<TaskInstance> getRealTime() {
        return realTime;
    }

    /**
     * The key set is a live HashMap view: it reflects later adds, and removing a key through it
     * drops that template's instances.
     */
    public Set<String> getUnifiedSearchTemplateIds() {
        return unifiedByTask.keySet();
    }
}
