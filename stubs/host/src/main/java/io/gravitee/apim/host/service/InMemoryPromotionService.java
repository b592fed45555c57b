// Stand-in for the host's promotions: targets are the organization's other environments; requests are kept in memory
// until the target environment accepts or rejects them.
package io.gravitee.apim.host.service;

import io.gravitee.repository.exceptions.TechnicalException;
import io.gravitee.repository.management.api.EnvironmentRepository;
import io.gravitee.rest.api.model.promotion.PromotionEntity;
import io.gravitee.rest.api.model.promotion.PromotionTargetEntity;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.exceptions.InvalidDataException;
import io.gravitee.rest.api.service.promotion.PromotionService;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Component;

@Component
public class InMemoryPromotionService implements PromotionService {

    private final EnvironmentRepository environments;
    private final Map<String, PromotionEntity> promotions = new ConcurrentHashMap<>();

    public InMemoryPromotionService(EnvironmentRepository environments) {
        this.environments = environments;
    }

    /** The target environment's answer. */
    public PromotionEntity process(String promotionId, boolean accepted) {
        PromotionEntity promotion = promotions.get(promotionId);
        if (promotion == null || promotion.getStatus() != PromotionEntity.Status.TO_BE_VALIDATED) {
            throw new InvalidDataException("No pending promotion [" + promotionId + "]");
        }
        promotion.setStatus(accepted ? PromotionEntity.Status.ACCEPTED : PromotionEntity.Status.REJECTED);
        return promotion;
    }

    @Override
    public List<PromotionTargetEntity> listPromotionTargets(String organizationId, String environmentId) {
        try {
            return environments.findAll().stream()
                .filter(e -> Objects.equals(organizationId, e.getOrganizationId()) && !e.getId().equals(environmentId))
                .map(e -> new PromotionTargetEntity(e.getId(), e.getId(), e.getOrganizationId()))
                .sorted(Comparator.comparing(PromotionTargetEntity::getName))
                .toList();
        } catch (TechnicalException e) {
            throw new IllegalStateException("Unable to read the environments", e);
        }
    }

    @Override
    public PromotionEntity promote(ExecutionContext executionContext, String apiId, PromotionTargetEntity target, String userId) {
        boolean pending = promotions.values().stream()
            .anyMatch(p -> p.getApiId().equals(apiId) && p.getTargetEnvironmentId().equals(target.getId()) && p.getStatus() == PromotionEntity.Status.TO_BE_VALIDATED);
        if (pending) {
            throw new InvalidDataException("A promotion of API [" + apiId + "] to [" + target.getName() + "] is already waiting");
        }
        PromotionEntity promotion = new PromotionEntity();
        promotion.setId(UUID.randomUUID().toString());
        promotion.setApiId(apiId);
        promotion.setSourceEnvironmentId(executionContext.getEnvironmentId());
        promotion.setTargetEnvironmentId(target.getId());
        promotion.setTargetEnvironmentName(target.getName());
        promotion.setStatus(PromotionEntity.Status.TO_BE_VALIDATED);
        promotion.setAuthor(userId);
        promotion.setCreatedAt(new Date());
        promotions.put(promotion.getId(), promotion);
        return promotion;
    }

    @Override
    public List<PromotionEntity> findByApi(String apiId) {
        return promotions.values().stream().filter(p -> p.getApiId().equals(apiId)).sorted(Comparator.comparing(PromotionEntity::getCreatedAt).reversed()).toList();
    }
}
