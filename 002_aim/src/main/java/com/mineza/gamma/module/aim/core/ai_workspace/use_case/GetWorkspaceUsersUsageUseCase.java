package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.Budget;
import com.mineza.gamma.module.aim.core.ai_workspace.model.BudgetPeriod;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceUserBudgetSpend;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceUserUsage;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceUserPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.WorkspaceUsageAnalyticsPort;
import com.mineza.gamma.module.aim.core.identity.model.User;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

/**
 * Reads the LLM-proxy usage of the applications of an AI Workspace over a server-defined window, and the current spend
 * of each application's metered budget.
 * <ul>
 *   <li>usage — per application over the window; absent on read failure, surfaced as {@code usageKnown=false};</li>
 *   <li>budget — spend over the budget's own period, only for budgets with a cost budget and a period.</li>
 * </ul>
 * A failed per-period read omits that period's budgets from {@code budgetSpendByApplicationId}.
 */
@UseCase
@AllArgsConstructor
public class GetWorkspaceUsersUsageUseCase {

    /** Server-defined analytics window for the usage (30 days). */
    private static final Duration WINDOW = Duration.ofDays(30);

    private final AiWorkspaceApimReaderPort reader;
    private final AiWorkspaceUserPort userPort;
    private final WorkspaceUsageAnalyticsPort usagePort;
    private final Clock clock;

    public Output execute(Input input) {
        var ctx = input.executionContext();
        var user = input.user();
        reader.get(ctx, input.aiWorkspaceId()).orElseThrow(() -> new AiWorkspaceNotFoundException(input.aiWorkspaceId()));
        // Page-scoped: only the requested page's applications get their usage read.
        var budgetByApplicationId = userPort.listApplicationBudgets(ctx, input.aiWorkspaceId(), input.page(), input.perPage());
        // An empty page skips every analytics read and reports usageKnown=true with empty maps and
        // windowDays 30.
        if (budgetByApplicationId.isEmpty()) {
            return new Output(Map.of(), Map.of(), true, WINDOW.toDays());
        }
        // One instant is shared by all reads, so every window ends at the same moment.
        Instant to = clock.instant();
        // An empty Optional means the window read failed.
        Optional<Map<String, WorkspaceUserUsage>> windowUsage = usagePort.usageByApplication(ctx, user.id(), input.aiWorkspaceId(), budgetByApplicationId.keySet(), to.minus(WINDOW), to);
        // Budget spend per distinct metered period: each budget's spend is read over its own period's window.
        Map<String, BudgetPeriod> meteredPeriodById = reader
            .findAllBudgets(ctx, input.aiWorkspaceId(), user.id(), user.isAdmin())
            .stream()
            .filter(b -> b.costBudget() != null && b.period() != null)
            .collect(Collectors.toMap(Budget::id, Budget::period));
        // Maps application to budget id, grouped by the metered period of that budget. Example:
        // A→b1, B→b2, C→b1, with only b1 metered in period P, gives {P: {A, C}}. Applications with
        // an unmetered or unlisted budget are dropped. Duplicate budget ids in the toMap above
        // would throw IllegalStateException.
        Map<BudgetPeriod, Set<String>> applicationIdsByPeriod = budgetByApplicationId
            .entrySet()
            .stream()
            .filter(e -> meteredPeriodById.containsKey(e.getValue()))
            .collect(Collectors.groupingBy(e -> meteredPeriodById.get(e.getValue()), Collectors.mapping(Map.Entry::getKey, Collectors.toSet())));
        // Each application has one budget id, so it lands in at most one period group, and puts
        // never overwrite.
        var budgetSpend = new HashMap<String, WorkspaceUserBudgetSpend>();
        applicationIdsByPeriod.forEach((period, applicationIds) -> {
            // A period of 43200 minutes equals the 30-day window and reuses that read. A
            // 1440-minute period costs one extra read over the last day only.
            var length = Duration.ofMinutes(period.toMinutes());
            var periodUsage = length.equals(WINDOW)
                ? windowUsage
                : usagePort.usageByApplication(ctx, user.id(), input.aiWorkspaceId(), applicationIds, to.minus(length), to);
            // Applications absent from a successful read get the cost of WorkspaceUserUsage.EMPTY.
            if (periodUsage.isPresent()) {
                applicationIds.forEach(appId ->
                    budgetSpend.put(appId, new WorkspaceUserBudgetSpend(period, periodUsage.get().getOrDefault(appId, WorkspaceUserUsage.EMPTY).cost()))
                );
            }
        });
        // usageKnown reflects the window read only; a per-period read failure just omits that period's budgets.
        return new Output(windowUsage.orElse(Map.of()), budgetSpend, windowUsage.isPresent(), WINDOW.toDays());
    }

    public record Input(ExecutionContext executionContext, User user, String aiWorkspaceId, int page, int perPage) {}

    /**
     * {@code windowDays} is the server-defined analytics window. {@code budgetSpendByApplicationId} carries, per
     * application, its current spend in its budget's own period. {@code usageKnown} is false when the window usage
     * could not be read.
     */
    public record Output(
        Map<String, WorkspaceUserUsage> usageByApplicationId,
        Map<String, WorkspaceUserBudgetSpend> budgetSpendByApplicationId,
        boolean usageKnown,
        long windowDays
    ) {}
}
