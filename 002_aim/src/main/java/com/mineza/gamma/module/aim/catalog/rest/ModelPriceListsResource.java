/*
 * Returns the lists held by ModelPriceListCatalog as the JSON body, with no paging, filtering or
 * environment scoping. It is reached through CatalogResource at /model-price-lists.
 */
package com.mineza.gamma.module.aim.catalog.rest;

import com.mineza.gamma.module.aim.catalog.imports.ModelPriceList;
import com.mineza.gamma.module.aim.catalog.imports.ModelPriceListCatalog;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Read-only REST view of the model price lists held by
 * {@link ModelPriceListCatalog}.
 *
 * <p>Requires {@code ENVIRONMENT_AI_CATALOG READ}.
 */
@Component
@Produces(MediaType.APPLICATION_JSON)
public class ModelPriceListsResource {

    private final ModelPriceListCatalog priceLists;

    @Inject
    public ModelPriceListsResource(ModelPriceListCatalog priceLists) {
        this.priceLists = priceLists;
    }

    @GET
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.READ }) })
    public List<ModelPriceList> list() {
        // The list from priceLists() is returned as is, without sorting or wrapping, so the
        // response order is whatever the catalog provides.
        return priceLists.priceLists();
    }
}
