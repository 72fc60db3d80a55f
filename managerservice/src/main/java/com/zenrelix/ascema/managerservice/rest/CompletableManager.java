/*
 * Creates completable collections and keeps every collection it creates, so a single scheduled
 * task can expire waiters across all of them. Collections constructed outside this manager are
 * never checked.
 */
package com.zenrelix.ascema.managerservice.rest;

import java.util.ArrayList;
import java.util.List;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class CompletableManager {

    private final List<CompletableCollection<?>> unnamed;
    private final List<NamedCompletableCollection<?, ?>> named;

    public CompletableManager() {
        unnamed = new ArrayList<>();
        named = new ArrayList<>();
    }

    public <T> CompletableCollection<T> newCompletableCollection(T emptyValue) {
        CompletableCollection<T> ret = new CompletableCollection<>(emptyValue);
        unnamed.add(ret);
        return ret;
    }

    public <K, V> NamedCompletableCollection<K, V> newNamedCollection() {
        NamedCompletableCollection<K, V> ret = new NamedCompletableCollection<>();
        named.add(ret);
        return ret;
    }

    /**
     * fixedDelay means five seconds pass between the end of one run and the start of the next.
     * Each run checks the unnamed collections first, then the named ones.
     */
    @Scheduled(fixedDelay = 5000L)
    public void checkExpired() {
        for (CompletableCollection<?> cc : unnamed) {
            cc.checkExpired();
        }
        for (NamedCompletableCollection<?, ?> ncc : named) {
            ncc.checkExpired();
        }
    }
}
