/*
 * Builds the two automation resource handlers from the MCP server and MCP proxy use cases, then
 * the automation port over the handlers. Spring injects every AutomationResourceHandler bean in
 * the context as one list into aimAutomationPort. Both handlers get the same user-id function,
 * authenticatedUserId. It reads Spring Security's thread-bound context only when invoked, so it
 * must run on the thread that carries the request's authentication.
 */
package com.mineza.gamma.module.aim.infra.config;

import com.mineza.gamma.module.aim.core.mcp.use_case.DeleteDeclaredMcpProxyUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.GetDeclaredMcpProxyUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.UpsertMcpProxyUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.ValidateMcpProxyUpsertUseCase;
import com.mineza.gamma.module.aim.core.mcp_prompt.use_case.ListMcpPromptUseCase;
import com.mineza.gamma.module.aim.core.mcp_resource.use_case.ListMcpResourceUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.DeleteMcpServerUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.GetMcpServerUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.UpsertMcpServerUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.ValidateMcpServerUpsertUseCase;
import com.mineza.gamma.module.aim.core.mcp_tool.use_case.ListMcpToolUseCase;
import com.mineza.gamma.module.aim.infra.adapter.automation.AimAutomationAdapter;
import com.mineza.gamma.module.aim.infra.adapter.automation.AutomationResourceHandler;
import com.mineza.gamma.module.aim.infra.adapter.automation.CatalogMcpServerAutomationHandler;
import com.mineza.gamma.module.aim.infra.adapter.automation.McpProxyAutomationHandler;

import io.gravitee.apim.plugin.gamma.api.automation.GammaAutomationPort;
import io.gravitee.rest.api.idp.api.authentication.UserDetails;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Automation plumbing for the AIM module. Registers the catalog MCP server and MCP proxy resource
 * handlers and the automation port implementation built on them.
 */
@Configuration
public class AutomationConfiguration {

    /**
     * The seven use cases come from other beans. This method only passes them on, in the
     * constructor's parameter order.
     */
    @Bean
    public CatalogMcpServerAutomationHandler catalogMcpServerAutomationHandler(
        ValidateMcpServerUpsertUseCase validateMcpServerUpsertUseCase,
        UpsertMcpServerUseCase upsertMcpServerUseCase,
        GetMcpServerUseCase getMcpServerUseCase,
        ListMcpToolUseCase listMcpToolUseCase,
        ListMcpPromptUseCase listMcpPromptUseCase,
        ListMcpResourceUseCase listMcpResourceUseCase,
        DeleteMcpServerUseCase deleteMcpServerUseCase
    ) {
        // The method reference is not invoked here. Each time the handler calls it, the user is
        // resolved from the context current at that moment.
        return new CatalogMcpServerAutomationHandler(
            validateMcpServerUpsertUseCase,
            upsertMcpServerUseCase,
            getMcpServerUseCase,
            listMcpToolUseCase,
            listMcpPromptUseCase,
            listMcpResourceUseCase,
            deleteMcpServerUseCase,
            AutomationConfiguration::authenticatedUserId
        );
    }

    /**
     * Same pattern as the catalog handler, with the four proxy use cases and the shared user-id
     * function.
     */
    @Bean
    public McpProxyAutomationHandler mcpProxyAutomationHandler(
        ValidateMcpProxyUpsertUseCase validateMcpProxyUpsertUseCase,
        UpsertMcpProxyUseCase upsertMcpProxyUseCase,
        GetDeclaredMcpProxyUseCase getDeclaredMcpProxyUseCase,
        DeleteDeclaredMcpProxyUseCase deleteDeclaredMcpProxyUseCase
    ) {
        // Argument order must match the McpProxyAutomationHandler constructor. The last argument
        // is the user-id function.
        return new McpProxyAutomationHandler(
            validateMcpProxyUpsertUseCase,
            upsertMcpProxyUseCase,
            getDeclaredMcpProxyUseCase,
            deleteDeclaredMcpProxyUseCase,
            AutomationConfiguration::authenticatedUserId
        );
    }

    /**
     * The list holds every AutomationResourceHandler bean Spring finds, not only the handlers
     * declared in this class.
     */
    @Bean
    public GammaAutomationPort aimAutomationPort(List<AutomationResourceHandler> resourceHandlers) {
        return new AimAutomationAdapter(resourceHandlers);
    }

    /**
     * The id of the user authenticated on the current automation request, falling back to the user name
     * and then the authentication name.
     */
    private static String authenticatedUserId() {
        // With the default holder strategy this is the authentication bound to the current thread,
        // so a call from another thread may see none.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // A platform UserDetails principal takes priority over the plain authentication name.
        if (authentication != null && authentication.getPrincipal() instanceof UserDetails details) {
            // For example, id "u-42" yields "u-42", while a blank or null id falls back to the
            // username.
            return details.getId() != null && !details.getId().isBlank() ? details.getId() : details.getUsername();
        }
        // Reached when the principal is not a UserDetails. A null or blank name falls through to
        // the exception.
        if (authentication != null && authentication.getName() != null && !authentication.getName().isBlank()) {
            // For example, an authentication named "admin" with a non-UserDetails principal yields
            // "admin".
            return authentication.getName();
        }
        // No usable identity: a null authentication, or a non-UserDetails principal whose name is
        // null or blank.
        throw new IllegalStateException("No authenticated principal on the automation request thread");
    }
}
