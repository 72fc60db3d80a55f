package com.zenrelix.ascema.managerservice;

import org.springframework.context.annotation.Configuration;

/**
 * Holds no beans, so the default JSON mapping settings apply.
 */
@Configuration
public class JacksonConfig {
}
