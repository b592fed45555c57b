/*
 * Mongo document form of a PDP, kept in the authz_pdps collection prefixed by the
 * management.mongodb.prefix property.
 */
package com.mineza.gamma.authorization.infra.repository.pdp;

import java.time.Instant;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "#{@environment.getProperty('management.mongodb.prefix')}authz_pdps")
public record AuthzPdpMongo(@Id String id, String name, String targetPdpId, String tag, String environmentId, String status, Instant createdAt, Instant updatedAt) {}
