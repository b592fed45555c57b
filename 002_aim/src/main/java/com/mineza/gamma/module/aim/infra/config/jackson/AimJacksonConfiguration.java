package com.mineza.gamma.module.aim.infra.config.jackson;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration that registers the AIM Jackson module on the ObjectMapper bean.
 */
@Configuration
public class AimJacksonConfiguration {

    private final ObjectMapper objectMapper;

    public AimJacksonConfiguration(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Changes the shared ObjectMapper bean in place. Anything serialized with it before this runs
     * does not get the AIM mixins.
     */
    @PostConstruct
    public void registerModule() {
        objectMapper.registerModule(new AimJacksonModule());
    }
}
