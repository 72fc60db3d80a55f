/*
 * Implements the pattern serialisation interface with one FST configuration that turns objects
 * into byte arrays and back.
 */
package com.zenrelix.ascema.managerservice.persist.savedpatterns;

import com.zenrelix.ascema.managerdomain.domain.SavedCompoundPattern;
import com.zenrelix.ascema.managerdomain.domain.SavedSimilarFile;
import com.zenrelix.ascema.managerpersistence.savedpatterns.IPatternSerialization;
import com.zenrelix.ascema.patternmatching.patterns.MIPLabelPattern;

import java.math.BigDecimal;

import org.nustaq.serialization.FSTConfiguration;
import org.nustaq.serialization.serializers.FSTJSonSerializers;

public class SerializationFST implements IPatternSerialization {

    private final FSTConfiguration conf = FSTConfiguration.createDefaultConfiguration();

    public SerializationFST() {
        // BigDecimal uses FST's JSON-style serialiser, and the listed classes are registered so
        // FST can write them as short ids; stored blobs read back only with the same registrations
        // in the same order.
        conf.registerSerializer(BigDecimal.class, new FSTJSonSerializers.BigDecSerializer(), true);
        conf.registerClass(SavedCompoundPattern.class);
        conf.registerClass(SavedSimilarFile.class);
        conf.registerClass(MIPLabelPattern.class);
    }
    
    @Override
    public <T> T asObject(byte[] blob) {
        // The cast to T is unchecked, so a type mismatch surfaces as a ClassCastException where
        // the caller uses the result.
        return (T) conf.asObject(blob);
    }
    
    @Override
    public <T> byte[] asByteArray(T obj) {
        return conf.asByteArray(obj);
    }
    
}
