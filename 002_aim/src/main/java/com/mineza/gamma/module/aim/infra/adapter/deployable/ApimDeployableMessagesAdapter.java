/*
 * Lists whom an API broadcast can go to and sends a broadcast through the message service. The
 * options are a fixed subscribers entry followed by every API-scope role of the organization, each
 * labelled by displayName; sendMessage copies a command field by field into a MessageEntity and
 * hands it to the service.
 */
package com.mineza.gamma.module.aim.infra.adapter.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.BroadcastRecipientOption;
import com.mineza.gamma.module.aim.core.deployable.model.SendBroadcastCommand;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableMessagesPort;
import io.gravitee.rest.api.model.MessageEntity;
import io.gravitee.rest.api.model.RoleEntity;
import io.gravitee.rest.api.model.permissions.RoleScope;
import io.gravitee.rest.api.service.MessageService;
import io.gravitee.rest.api.service.RoleService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/** Broadcasts through the platform's message service; recipients are the API roles plus the subscribers. */
@Component
@RequiredArgsConstructor
public class ApimDeployableMessagesAdapter implements ApimDeployableMessagesPort {

    /**
     * Id of the subscriber option, kept apart from role names; it is always the first option.
     */
    private static final String SUBSCRIBERS = "API_SUBSCRIBERS";

    private final MessageService messageService;
    private final RoleService roleService;

    @Override
    public List<BroadcastRecipientOption> listRecipientOptions(ExecutionContext executionContext) {
        List<BroadcastRecipientOption> options = new ArrayList<>();
        options.add(new BroadcastRecipientOption(SUBSCRIBERS, "Subscribers"));
        // Unlike the members adapter's role list, PRIMARY_OWNER is kept here, so the owner can be
        // chosen as a recipient.
        roleService.findByScope(RoleScope.API, executionContext.getOrganizationId()).stream()
            .map(RoleEntity::getName)
            .forEach(name -> options.add(new BroadcastRecipientOption(name, displayName(name))));
        return options;
    }

    @Override
    public int sendMessage(String apiId, SendBroadcastCommand command, ExecutionContext executionContext) {
        MessageEntity message = new MessageEntity();
        // The channel is sent as its enum constant name.
        message.setChannel(command.channel().name());
        message.setTitle(command.title());
        message.setText(command.text());
        // A null role list is sent as an empty list.
        message.setRecipientRoles(command.recipientRoleNames() == null ? List.of() : command.recipientRoleNames());
        message.setUrl(command.url());
        message.setHeaders(command.headers());
        message.setUseSystemProxy(command.useSystemProxy());
        // The int is returned as the message service gives it.
        return messageService.create(executionContext, apiId, message);
    }

    /** PRIMARY_OWNER reads "Primary owner". */
    private static String displayName(String roleName) {
        // Underscores become spaces and the whole name is lowercased, then only the first
        // character is raised: "API_PUBLISHER" gives "Api publisher".
        String words = roleName.replace('_', ' ').toLowerCase(Locale.ROOT);
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }
}
