/*
 * Answers the core source lookup by fetching a catalog source within an environment and returning
 * its source kind when one exists.
 */
package com.mineza.gamma.module.aim.infra.adapter.shared;

import com.mineza.gamma.module.aim.catalog.model.CatalogSource;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;
import com.mineza.gamma.module.aim.core.shared.port.CatalogSourceLookup;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class CatalogSourceLookupAdapter implements CatalogSourceLookup {

  private final CatalogSourceRepository catalogSourceRepository;

  @Override
  public Optional<String> findSourceKind(String environmentId, String sourceId) {
    // sourceId must be UUID text; an unparsable value throws IllegalArgumentException rather than
    // yielding Optional.empty().
    return catalogSourceRepository.findById(environmentId, UUID.fromString(sourceId)).map(CatalogSource::sourceKind);
  }
}
