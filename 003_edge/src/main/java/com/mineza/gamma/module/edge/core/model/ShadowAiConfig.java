/*
 * Shadow AI settings: its domain list and the report interval as a Duration.
 */
package com.mineza.gamma.module.edge.core.model;

import java.time.Duration;
import java.util.List;

public record ShadowAiConfig(List<ShadowAiDomain> domains, Duration reportInterval) {}
