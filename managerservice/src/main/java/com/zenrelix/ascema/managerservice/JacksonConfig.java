package com.zenrelix.ascema.managerservice;

import org.springframework.boot.jackson.autoconfigure.JsonMapperBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.cfg.ConstructorDetector;

/**
 * Request bodies such as RegisterUserRequest have a no-argument constructor and final fields named
 * after the JSON properties, while their other constructor's parameters are named differently:
 * they are read through the no-argument constructor and the fields.
 */
@Configuration
public class JacksonConfig {

    @Bean
    public JsonMapperBuilderCustomizer requestBodiesThroughFields() {
        return builder -> builder
                .constructorDetector(ConstructorDetector.DEFAULT.withAllowImplicitWithDefaultConstructor(false))
                .enable(MapperFeature.ALLOW_FINAL_FIELDS_AS_MUTATORS);
    }
}
