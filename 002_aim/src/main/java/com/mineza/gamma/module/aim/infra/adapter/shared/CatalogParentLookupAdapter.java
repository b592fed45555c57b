/*
 * Answers the core parent lookup by loading a catalog item within an environment and returning its
 * slug.
 */
package com.mineza.gamma.module.aim.infra.adapter.shared;

import com.mineza.gamma.module.aim.catalog.model.CatalogItem;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.core.shared.port.CatalogParentLookup;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class CatalogParentLookupAdapter implements CatalogParentLookup {

  private final CatalogItemRepository catalogItemRepository;

  @Override
  public Optional<String> findSlugById(String environmentId, String id) {
    // A malformed id throws IllegalArgumentException instead of giving empty; only a missing item
    // gives empty.
    return catalogItemRepository.findById(environmentId, UUID.fromString(id)).map(CatalogItem::slug);
  }
}
