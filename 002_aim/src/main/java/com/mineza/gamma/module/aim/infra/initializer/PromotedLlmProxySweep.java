package com.mineza.gamma.module.aim.infra.initializer;

import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimPromotionPort;
import com.mineza.gamma.module.aim.core.llm.domain_service.PromotedLlmProxyDomainService;
import com.mineza.gamma.module.aim.core.llm.port.repository.ApimLlmProxyRepository;

import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.repository.exceptions.TechnicalException;
import io.gravitee.repository.management.api.EnvironmentRepository;
import io.gravitee.repository.management.model.Environment;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Re-points LLM proxies promoted into an environment at that environment's providers, using
 * {@link PromotedLlmProxyDomainService}.
 *
 * <p>It walks every environment. For each one, the proxies created or updated since this instance last swept that
 * environment (widened by {@link PromotedLlmProxySweep#LOOKBACK}), plus the proxies left unsettled by the previous
 * run, are intersected with the accepted promotion targets of the environment; only those are re-pointed.
 *
 * <p>Each proxy is settled separately, and a proxy that is edited under the sweep, refused or otherwise fails is
 * counted and retried on the next run rather than aborting the rest of the environment.
 *
 * <p>Unresolved and refused proxies are reported the first time each gap appears, and again only when it changes,
 * not every interval.
 */
@Component
public class PromotedLlmProxySweep {

    private static final Logger log = NodeLoggerFactory.getLogger(PromotedLlmProxySweep.class);

    /** The user id the sweep acts as when re-pointing a proxy. */
    static final String SWEEP_USER_ID = "llm-proxy-promotion-sweep";

    /** Page size of the changed-proxy query. */
    static final int PAGE_SIZE = 100;

    /** Selection looks back past the previous run's start by this much, so a proxy saved during the last run's
     * query window is reconsidered this time. */
    static final Duration LOOKBACK = Duration.ofMinutes(5);

    private final EnvironmentRepository environmentRepository;
    private final ApimPromotionPort promotions;
    private final PromotedLlmProxyDomainService promotedProxies;
    private final ApimLlmProxyRepository llmProxies;
    /**
     * The state maps below are plain in-memory HashMaps. sweep() must not run on two threads at
     * once; the single-thread scheduler keeps it that way.
     */
    private final Clock clock;

    /** Per-environment high-water mark: the last run start, rewound by the lookback window on every query. A restart
     * forgets it and re-selects everything once. */
    private final Map<String, Instant> lastRunStart = new HashMap<>();

    /** Per-environment retry lists: unresolved, edited-meanwhile, refused and failed proxies of the last run, which
     * are revisited on the next run even if the watermark no longer selects them. */
    private final Map<String, Set<String>> retry = new HashMap<>();

    /** Last-reported gap of each not-yet-promotable proxy, keyed by {@code environment:proxy}. Reported on change
     * only, so an operator sees a finding once and again only when the gap itself changes. */
    private final Map<String, String> reported = new HashMap<>();

    public PromotedLlmProxySweep(
            EnvironmentRepository environmentRepository,
            ApimPromotionPort promotions,
            PromotedLlmProxyDomainService promotedProxies,
            ApimLlmProxyRepository llmProxies,
            Clock clock
    ) {
        this.environmentRepository = environmentRepository;
        this.promotions = promotions;
        this.promotedProxies = promotedProxies;
        this.llmProxies = llmProxies;
        this.clock = clock;
    }

    /** The aggregate result of one sweep. */
    public record SweepOutcome(int repointed, int unresolved, int failed, int refused) {}

    /** Re-points every promoted LLM proxy of every environment; a failure on one environment is logged and the
     * sweep moves on. */
    public SweepOutcome sweep() {
        final Set<Environment> environments;
        try {
            environments = environmentRepository.findAll();
        } catch (TechnicalException | RuntimeException e) {
            // Nothing was read, so nothing is lost: the next run lists them again.
            log.error("LLM proxy promotion sweep could not list environments, nothing was re-pointed", e);
            // A listing failure gives the same zero outcome as having no environments.
            return new SweepOutcome(0, 0, 0, 0);
        }

        SweepOutcome total = new SweepOutcome(0, 0, 0, 0);
        for (Environment environment : environments) {
            SweepOutcome outcome = sweep(environment);
            total =
                new SweepOutcome(
                    total.repointed() + outcome.repointed(),
                    total.unresolved() + outcome.unresolved(),
                    total.failed() + outcome.failed(),
                    total.refused() + outcome.refused()
                );
        }
        return total;
    }

    /** Re-points the promoted LLM proxies of one environment; per-proxy failures are counted, not propagated. */
    private SweepOutcome sweep(Environment environment) {
        String environmentId = environment.getId();
        // Captured before the query: a proxy saved while it runs is selected next time round.
        Instant runStart = clock.instant();

        Set<String> candidates;
        try {
            // Null on an environment's first run, which selects every proxy since the epoch. For
            // example, a run starting at 10:00 stores 10:00, and the next run queries from 09:55.
            candidates = changedSince(environmentId, lastRunStart.get(environmentId));
        } catch (RuntimeException e) {
            log.warn("LLM proxy promotion sweep could not list the LLM proxies of environment {}, skipping", environmentId, e);
            // The watermark and retry list are left as they were, so the next run covers the same
            // window again.
            return new SweepOutcome(0, 0, 0, 0);
        }
        // changedSince returns a mutable set, so a retried proxy that also changed is visited only
        // once.
        candidates.addAll(retry.getOrDefault(environmentId, Set.of()));
        if (candidates.isEmpty()) {
            // An empty candidate set means the retry list was empty too, so only the watermark
            // moves.
            lastRunStart.put(environmentId, runStart);
            return new SweepOutcome(0, 0, 0, 0);
        }

        final Set<String> promoted;
        try {
            promoted = promotions.acceptedPromotionTargets(environmentId);
        } catch (RuntimeException e) {
            // The watermark is left where it was, so the next run selects the same proxies again.
            log.warn("LLM proxy promotion sweep could not list the promotions into environment {}, skipping", environmentId, e);
            // The retry list is also kept, so its proxies are still candidates next time.
            return new SweepOutcome(0, 0, 0, 0);
        }
        // Built once per environment and shared by every proxy re-pointed in it.
        ExecutionContext ctx = new ExecutionContext(environment.getOrganizationId(), environmentId);

        // Proxies that must be revisited by the next run: unresolved, edited meanwhile, refused or failed ones.
        LinkedHashSet<String> unsettled = new LinkedHashSet<>();

        int repointed = 0;
        int unresolved = 0;
        int failed = 0;
        int refused = 0;

        for (String apiId : candidates) {
            // A proxy with no accepted promotion into this environment is skipped.
            if (!promoted.contains(apiId)) {
                continue;
            }
            try {
                PromotedLlmProxyDomainService.Outcome outcome = promotedProxies.repointPromoted(apiId, ctx, SWEEP_USER_ID);
                switch (outcome.status()) {
                    case REPOINTED -> {
                        repointed++;
                        // Clear the report mark so a later gap is reported again.
                        reported.remove(key(environmentId, apiId));
                        log.info("LLM proxy {} promoted into environment {} now uses its providers", apiId, environmentId);
                    }
                    case UNRESOLVED -> {
                        unresolved++;
                        unsettled.add(apiId);
                        // A change in either the missing providers or the missing models changes
                        // this string and logs the warning again.
                        String gap = outcome.missingProviders() + " " + outcome.missingModels();
                        if (firstReport(environmentId, apiId, gap)) {
                            log.warn(
                                "LLM proxy {} promoted into environment {} needs providers {} and models {} there, usable by its primary owner; "
                                + "it is refused a deploy from gamma until then",
                                apiId,
                                environmentId,
                                outcome.missingProviders(),
                                outcome.missingModels()
                            );
                        }
                    }
                    case EDITED_MEANWHILE -> {
                        // Retried on the next run.
                        unsettled.add(apiId);
                    }
                    case UNCHANGED -> {
                        // Nothing to change: the proxy is settled and its report mark is cleared.
                        reported.remove(key(environmentId, apiId));
                    }
                }
            } catch (ValidationDomainException e) {
                // A proxy that cannot be re-pointed until it is edited: refused, and retried like the rest.
                refused++;
                unsettled.add(apiId);
                // The report map holds both unresolved gaps and refusal reasons under the same
                // key. Switching from one to the other counts as a change and logs again.
                String reason = Objects.requireNonNullElse(e.getMessage(), e.getClass().getSimpleName());
                if (firstReport(environmentId, apiId, reason)) {
                    log.warn(
                        "LLM proxy {} promoted into environment {} cannot be pointed at its providers until it is edited: {}",
                        apiId,
                        environmentId,
                        reason
                    );
                }
            } catch (RuntimeException e) {
                // Isolate the failure so one bad proxy cannot block the rest of the environment; the warning carries
                // the reason only, the stack trace goes to debug.
                failed++;
                unsettled.add(apiId);
                // toString carries the exception class and message without the stack trace.
                log.warn("LLM proxy promotion sweep failed for proxy {} in environment {}, retrying next run. Reason: {}", apiId, environmentId, e.toString());
                log.debug("LLM proxy promotion sweep failure for proxy {}", apiId, e);
            }
        }

        // The retry list is replaced, not appended to, and the watermark advances in the same step.
        retry.put(environmentId, unsettled);
        lastRunStart.put(environmentId, runStart);
        return new SweepOutcome(repointed, unresolved, failed, refused);
    }

    /** The proxies created or updated in {@code environmentId} since the last run, fetched page by page. */
    private Set<String> changedSince(String environmentId, @Nullable Instant previousRunStart) {
        // The first run selects from the epoch; later runs from the previous run start rewound by the lookback window.
        Instant since = previousRunStart == null ? Instant.EPOCH : previousRunStart.minus(LOOKBACK);
        var ids = new LinkedHashSet<String>();
        int page = 0;
        while (true) {
            var result = llmProxies.findIdsUpdatedSince(environmentId, since, page, PAGE_SIZE);
            var content = result.getContent();
            ids.addAll(content);
            // A short page is the end of the selection.
            if (content.size() < PAGE_SIZE) {
                return ids;
            }
            page++;
        }
    }

    /** Whether this gap is being reported for the first time, or differs from the one last reported; records it
     * as the latest gap either way. */
    private boolean firstReport(String environmentId, String apiId, String gap) {
        // Map.put returns the previous value, which is null on the first report, so the first
        // non-null gap always counts as new.
        return !Objects.equals(gap, reported.put(key(environmentId, apiId), gap));
    }

    private static String key(String environmentId, String apiId) {
        return environmentId + ":" + apiId;
    }
}
