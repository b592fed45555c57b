/*
 * Builds the REST view of workspace usage by merging the use case's per-application usage map and
 * budget-spend map into one entry per application. The usage-known flag and the window length are
 * passed through unchanged. The static from method does the merge, and a private helper converts
 * each budget spend, turning a missing one into null.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceUserBudgetSpend;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceUserUsage;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.GetWorkspaceUsersUsageUseCase;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public record WorkspaceUsageResponse(
        List<Entry> usage,
        boolean usageKnown,
        long windowDays) {

    public record Entry(
            String applicationId,
            long requests,
            long tokens,
            double cost,
            @Nullable BudgetSpend budgetSpend) {}

    public record BudgetSpend(String period, double cost) {}

    /** Merges usage and budget spend into one entry per application (empty usage when none is recorded). */
    public static WorkspaceUsageResponse from(GetWorkspaceUsersUsageUseCase.Output output) {
        Map<String, WorkspaceUserUsage> usageByApp = output.usageByApplicationId();
        Map<String, WorkspaceUserBudgetSpend> budgetByApp = output.budgetSpendByApplicationId();

        // The usage map's keys come first, then any ids found only in the budget map. The
        // LinkedHashSet keeps that order and drops duplicates, so an application present in both
        // maps yields a single entry.
        LinkedHashSet<String> applicationIds = new LinkedHashSet<>(usageByApp.keySet());
        applicationIds.addAll(budgetByApp.keySet());

        List<Entry> entries = applicationIds.stream()
                .map(applicationId -> {
                    // An application with budget spend but no recorded usage falls back to
                    // WorkspaceUserUsage.EMPTY rather than null, so the entry still gets its
                    // request, token and cost values.
                    WorkspaceUserUsage u = usageByApp.getOrDefault(applicationId, WorkspaceUserUsage.EMPTY);
                    return new Entry(
                            applicationId,
                            u.requests(),
                            u.tokens(),
                            u.cost(),
                            budgetSpend(budgetByApp.get(applicationId)));
                })
                .toList();
        return new WorkspaceUsageResponse(entries, output.usageKnown(), output.windowDays());
    }

    private static @Nullable BudgetSpend budgetSpend(@Nullable WorkspaceUserBudgetSpend spend) {
        // The period enum goes over the wire by its constant name. Absent spend stays null, and
        // the entry carries null.
        return spend == null ? null : new BudgetSpend(spend.period().name(), spend.cost());
    }
}
