/*
 * Routes each automation call to the handler whose kind path equals the requested path. The
 * handler list is fixed when the adapter is built. All four operations look up the handler the
 * same way and then pass the handler's own ResourceKind, not the raw path string, so a handler
 * always sees its declared kind. An unknown path fails with IllegalArgumentException before any
 * handler runs.
 */
package com.mineza.gamma.module.aim.infra.adapter.automation;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.gravitee.apim.plugin.gamma.api.automation.AutomationContext;
import io.gravitee.apim.plugin.gamma.api.automation.GammaAutomationPort;
import io.gravitee.apim.plugin.gamma.api.automation.UpsertResult;

import java.util.List;
import java.util.Optional;

/** The module's automation port: hands each request to the handler of its kind. */
public class AimAutomationAdapter implements GammaAutomationPort {

    /**
     * An unmodifiable copy made at construction, so later changes to the caller's list do not
     * change routing.
     */
    private final List<AutomationResourceHandler> handlers;

    public AimAutomationAdapter(List<AutomationResourceHandler> handlers) {
        // List.copyOf rejects null elements, so a null handler fails at construction and not on a
        // later lookup.
        this.handlers = List.copyOf(handlers);
    }

    @Override
    public UpsertResult<ObjectNode> validate(AutomationContext context, String kindPath, String id, ObjectNode spec) {
        AutomationResourceHandler handler = handler(kindPath);
        // Passes handler.kind() so the handler gets its full ResourceKind, including its
        // permission, and not just the path.
        return handler.validate(context, handler.kind(), id, spec);
    }

    @Override
    public UpsertResult<ObjectNode> upsert(AutomationContext context, String kindPath, String id, ObjectNode spec) {
        AutomationResourceHandler handler = handler(kindPath);
        // The upsert is sent to the same handler that validate would choose for this path.
        return handler.upsert(context, handler.kind(), id, spec);
    }

    @Override
    public Optional<ObjectNode> findById(AutomationContext context, String kindPath, String id) {
        AutomationResourceHandler handler = handler(kindPath);
        // Empty means the handler found nothing for this id.
        return handler.findById(context, handler.kind(), id);
    }

    @Override
    public boolean deleteById(AutomationContext context, String kindPath, String id) {
        AutomationResourceHandler handler = handler(kindPath);
        // Returns the handler's own answer about whether anything was deleted.
        return handler.deleteById(context, handler.kind(), id);
    }

    /**
     * Compares paths exactly and case-sensitively. If two handlers share a path, the first in the
     * list wins. For example, "catalog/mcp-servers" reaches CatalogMcpServerAutomationHandler, and
     * "Catalog/mcp-servers" throws.
     */
    private AutomationResourceHandler handler(String kindPath) {
        return handlers
            .stream()
            .filter(handler -> handler.kind().path().equals(kindPath))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No automation kind [" + kindPath + "]"));
    }
}
