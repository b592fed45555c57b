/*
 * Request payload holding the single URI from which remote knowledge is fetched.
 */
package com.mineza.gamma.module.aim.catalog.rest.request;

public record RemoteKnowledgeFetchRequest(String uri) {}
