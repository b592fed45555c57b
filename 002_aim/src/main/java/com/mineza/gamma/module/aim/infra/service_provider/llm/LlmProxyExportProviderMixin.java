/*
 * Lets Jackson read and write the three provider variants of an LLM proxy export, choosing the
 * subtype from a kind property.
 */
package com.mineza.gamma.module.aim.infra.service_provider.llm;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.mineza.gamma.module.aim.core.llm.model.export.LlmProxyExport;

/** Jackson mixin for {@link LlmProxyExport.Provider}: the {@code kind} property names the provider kind, as in the REST API. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "kind")
@JsonSubTypes({
    // Changing one of these names changes the kind value written to export files and accepted from
    // them.
    @JsonSubTypes.Type(value = LlmProxyExport.Provider.Inline.class, name = "inline"),
    @JsonSubTypes.Type(value = LlmProxyExport.Provider.Catalog.class, name = "catalog"),
    @JsonSubTypes.Type(value = LlmProxyExport.Provider.Managed.class, name = "managed")
})
abstract class LlmProxyExportProviderMixin {}
