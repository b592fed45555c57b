package com.mineza.gamma.module.aim.core.mcp.model;

import java.util.Set;

/**
 * The 3-state answer about the resources a proxy declares.
 */
public sealed interface McpDeclaredResources {

 /** The proxy is not in the caller's visible set. */
 record ProxyNotVisible() implements McpDeclaredResources {
 }

 /** Visible, but the stored definition cannot be read or decoded. */
 record DefinitionUnreadable() implements McpDeclaredResources {
 }

 /** The proxy's declared resource names (possibly empty when it declares none). */
 record Names(Set<String> values) implements McpDeclaredResources {
 }
}
