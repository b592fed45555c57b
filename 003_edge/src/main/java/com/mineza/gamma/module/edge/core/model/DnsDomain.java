/*
 * Immutable value holding one DNS domain name of the proxy settings.
 */
package com.mineza.gamma.module.edge.core.model;

public record DnsDomain(String name) {}
