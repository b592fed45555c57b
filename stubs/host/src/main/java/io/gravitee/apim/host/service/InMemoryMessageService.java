// Stand-in for the host's message broadcasts: portal and mail messages are kept per user in memory; HTTP ones are POSTed to the URL.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.membership.domain_service.ApiPrimaryOwnerDomainService;
import io.gravitee.apim.core.membership.exception.ApiPrimaryOwnerNotFoundException;
import io.gravitee.rest.api.model.MembershipMemberType;
import io.gravitee.rest.api.model.MembershipReferenceType;
import io.gravitee.rest.api.model.MessageEntity;
import io.gravitee.rest.api.model.SubscriptionStatus;
import io.gravitee.rest.api.model.subscription.SubscriptionQuery;
import io.gravitee.rest.api.service.ApplicationService;
import io.gravitee.rest.api.service.MembershipService;
import io.gravitee.rest.api.service.MessageService;
import io.gravitee.rest.api.service.SubscriptionService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.exceptions.InvalidDataException;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import org.springframework.stereotype.Component;

@Component
public class InMemoryMessageService implements MessageService {

    private static final String SUBSCRIBERS = "API_SUBSCRIBERS";
    private static final String PRIMARY_OWNER = "PRIMARY_OWNER";

    private final MembershipService membershipService;
    private final ApiPrimaryOwnerDomainService primaryOwners;
    private final SubscriptionService subscriptionService;
    private final ApplicationService applicationService;
    private final Map<String, List<MessageEntity>> inboxes = new ConcurrentHashMap<>();
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(5)).build();

    public InMemoryMessageService(MembershipService membershipService, ApiPrimaryOwnerDomainService primaryOwners, SubscriptionService subscriptionService, ApplicationService applicationService) {
        this.membershipService = membershipService;
        this.primaryOwners = primaryOwners;
        this.subscriptionService = subscriptionService;
        this.applicationService = applicationService;
    }

    /** The portal and mail messages a user received. */
    public List<MessageEntity> inbox(String userId) {
        return List.copyOf(inboxes.getOrDefault(userId, List.of()));
    }

    @Override
    public int create(ExecutionContext executionContext, String apiId, MessageEntity message) {
        if ("HTTP".equals(message.getChannel())) {
            return post(message);
        }
        // Mail messages only land in the in-memory inbox here, while the host's service sends them
        // to the recipients as e-mail.
        Set<String> recipients = recipients(executionContext, apiId, message.getRecipientRoles());
        recipients.forEach(user -> inboxes.computeIfAbsent(user, u -> new CopyOnWriteArrayList<>()).add(message));
        return recipients.size();
    }

    private Set<String> recipients(ExecutionContext executionContext, String apiId, List<String> roles) {
        Set<String> users = membershipService.getMembersByReference(executionContext, MembershipReferenceType.API, apiId).stream()
            .filter(m -> m.getType() == MembershipMemberType.USER)
            .filter(m -> m.getRoles().stream().anyMatch(r -> roles.contains(r.getName())))
            .map(m -> m.getId())
            .collect(Collectors.toSet());
        if (roles.contains(PRIMARY_OWNER)) {
            try {
                users.add(primaryOwners.getApiPrimaryOwner(executionContext.getOrganizationId(), apiId).id());
            } catch (ApiPrimaryOwnerNotFoundException e) {
                // no owner to tell
            }
        }
        if (roles.contains(SUBSCRIBERS)) {
            SubscriptionQuery query = new SubscriptionQuery();
            query.setApis(Set.of(apiId));
            query.setStatuses(Set.of(SubscriptionStatus.ACCEPTED, SubscriptionStatus.PAUSED));
            Set<String> applications = subscriptionService.search(executionContext, query).stream().map(s -> s.getApplication()).collect(Collectors.toSet());
            applicationService.findByIds(executionContext, applications).stream()
                .filter(a -> a.getPrimaryOwner() != null)
                .forEach(a -> users.add(a.getPrimaryOwner().getId()));
        }
        return users;
    }

    private int post(MessageEntity message) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(message.getUrl()))
            .timeout(Duration.ofSeconds(10))
            .POST(HttpRequest.BodyPublishers.ofString(message.getText() == null ? "" : message.getText()));
        if (message.getHeaders() != null) {
            message.getHeaders().forEach(request::header);
        }
        try {
            HttpResponse<Void> response = http.send(request.build(), HttpResponse.BodyHandlers.discarding());
            if (response.statusCode() >= 300) {
                throw new InvalidDataException("The message URL answered HTTP " + response.statusCode());
            }
            return 1;
        } catch (IOException e) {
            throw new InvalidDataException("The message could not be sent to " + message.getUrl() + ": " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InvalidDataException("Sending the message was interrupted");
        }
    }
}
