package com.mineza.gamma.module.aim.core.mcp.model;

/**
 * A parsed MCP-proxy import payload carrying its mode explicitly.
 *
 * @see McpProxyImportPreview#of(McpProxyImportEnvelope) the preview projection of an envelope
 */
public sealed interface McpProxyImportEnvelope
        permits McpProxyImportEnvelope.Proxy, McpProxyImportEnvelope.Studio {

    /**
     * Each variant returns a fixed mode, so callers can read the mode without type checks.
     */
    McpProxyMode mode();

    String name();

    String contextPath();

    /** An MCP Proxy API import. */
    record Proxy(ImportMcpProxyCommand command) implements McpProxyImportEnvelope {

        /**
         * Constant; the wrapped command carries no mode of its own.
         */
        @Override
        public McpProxyMode mode() {
            return McpProxyMode.PROXY;
        }

        @Override
        public String name() {
            return command.name();
        }

        @Override
        public String contextPath() {
            return command.contextPath();
        }
    }

    /** An MCP Studio import. */
    record Studio(ImportMcpStudioCommand command) implements McpProxyImportEnvelope {

        /**
         * Constant STUDIO; name and context path still come from the command.
         */
        @Override
        public McpProxyMode mode() {
            return McpProxyMode.STUDIO;
        }

        @Override
        public String name() {
            return command.name();
        }

        @Override
        public String contextPath() {
            return command.contextPath();
        }
    }
}
