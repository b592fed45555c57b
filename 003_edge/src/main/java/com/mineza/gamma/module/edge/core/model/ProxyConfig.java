/*
 * Proxy section of the edge settings: its DNS domains and route list.
 */
package com.mineza.gamma.module.edge.core.model;

import java.util.List;

public record ProxyConfig(List<DnsDomain> dnsDomains, List<Route> routes) {}
