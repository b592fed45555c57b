/*
 * Validates paging and the time window, loads every workspace member with their budget, and
 * fetches each member's usage for the window in one call. All members are sorted by cost, one page
 * is cut from that ranking, and names are resolved for that page only. Spend is also summed per
 * budget over the whole roster, limited to budgets the viewer can see. Three flags tell the caller
 * whether usage, the member list and the names were fully available.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.SpendRankingPageInvalidException;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.SpendWindowInvalidException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.Budget;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceUserUsage;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceUserPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.WorkspaceUsageAnalyticsPort;
import com.mineza.gamma.module.aim.core.identity.model.User;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

/** Ranks the workspace roster by spend and sums it per visible budget. */
@UseCase
@AllArgsConstructor
public class RankWorkspaceMembersBySpendUseCase {

    /** One member's spend; members with no usage in the window are included, zeroed. */
    public record MemberSpend(String applicationId, String name, String budgetId, WorkspaceUserUsage usage) {}

    /** The window's spend summed over one budget. */
    public record BudgetSpend(String budgetId, int members, WorkspaceUserUsage usage) {}

    /**
     * spendKnown is false when the usage port gave no answer, in which case every cost was ranked
     * as zero. complete passes on the member list's completeness, and namesKnown passes on whether
     * names resolved. total counts the whole ranked roster, not the page.
     */
    public record Output(
        List<MemberSpend> members,
        long total,
        List<BudgetSpend> budgets,
        boolean spendKnown,
        boolean complete,
        boolean namesKnown
    ) {}

    private final AiWorkspaceApimReaderPort reader;
    private final AiWorkspaceUserPort userPort;
    private final WorkspaceUsageAnalyticsPort usagePort;

    public Output execute(Input input) {
        ExecutionContext ctx = input.executionContext();
        // Checks run in this order: paging, then the window, then the workspace lookup, so bad
        // arguments fail before any port is called.
        if (input.page() < 1 || input.perPage() < 1) {
            throw new SpendRankingPageInvalidException(input.page(), input.perPage());
        }
        // The window must be non-empty, so from equal to to is rejected as well as from after to.
        if (!input.from().isBefore(input.to())) {
            throw new SpendWindowInvalidException(input.from(), input.to());
        }
        reader.get(ctx, input.aiWorkspaceId()).orElseThrow(() -> new AiWorkspaceNotFoundException(input.aiWorkspaceId()));

        AiWorkspaceUserPort.Membership membership = userPort.listAllMembers(ctx, input.aiWorkspaceId());
        List<AiWorkspaceUserPort.MemberBudget> members = membership.members();
        // With no members, the usage and name lookups are skipped. spendKnown and namesKnown
        // report true because nothing was missing, while complete still comes from the membership
        // answer.
        if (members.isEmpty()) {
            return new Output(List.of(), 0L, List.of(), true, membership.complete(), true);
        }

        // One usage query covers every member, and the set drops duplicate application ids.
        Set<String> applicationIds = members
            .stream()
            .map(AiWorkspaceUserPort.MemberBudget::applicationId)
            .collect(Collectors.toUnmodifiableSet());
        Optional<Map<String, WorkspaceUserUsage>> answer = usagePort.usageByApplication(
            ctx,
            input.user().id(),
            input.aiWorkspaceId(),
            applicationIds,
            input.from(),
            input.to()
        );
        // An unknown spend ranks as zero; the spendKnown flag reports it.
        Map<String, WorkspaceUserUsage> usage = answer.orElse(Map.of());

        // Members missing from the usage map get WorkspaceUserUsage.EMPTY. Sorting is by cost
        // descending with ties broken by application id ascending, so costs A=2.0, B=5.0, C=2.0
        // always rank as B, A, C.
        List<RankedMember> ranked = members
            .stream()
            .map(member ->
                new RankedMember(member.applicationId(), member.budgetId(), usage.getOrDefault(member.applicationId(), WorkspaceUserUsage.EMPTY))
            )
            .sorted(Comparator.comparingDouble((RankedMember member) -> member.usage().cost()).reversed().thenComparing(RankedMember::applicationId))
            .toList();

        // Offset is computed as a long so a large page or perPage cannot overflow an int.
        int from = (int) Math.min((long) (input.page() - 1) * input.perPage(), ranked.size());
        // Both bounds are clamped to the list size, so a page past the end yields an empty list.
        // For example, 25 members with page 3 and perPage 10 give from 20 and to 25, five entries;
        // page 4 gives from 25 and to 25.
        int to = Math.min(from + input.perPage(), ranked.size());
        List<RankedMember> page = ranked.subList(from, to);

        // Names are fetched only for the page being returned. A member whose name is not in the
        // result shows its application id instead.
        AiWorkspaceUserPort.MemberNames names = userPort.findMemberNames(
            ctx,
            page.stream().map(RankedMember::applicationId).collect(Collectors.toUnmodifiableSet())
        );
        List<MemberSpend> named = page
            .stream()
            .map(member ->
                new MemberSpend(
                    member.applicationId(),
                    names.byApplicationId().getOrDefault(member.applicationId(), member.applicationId()),
                    member.budgetId(),
                    member.usage()
                )
            )
            .toList();

        // The viewer's own visible budgets only — member budgets the viewer cannot see never surface here.
        Set<String> visibleBudgetIds = reader
            .findAllBudgets(ctx, input.aiWorkspaceId(), input.user().id(), input.user().isAdmin())
            .stream()
            .map(Budget::id)
            .collect(Collectors.toUnmodifiableSet());

        // The budget sums use the full ranking rather than the page, so they are the same
        // whichever page is requested.
        return new Output(
            named,
            ranked.size(),
            totalByBudget(ranked, visibleBudgetIds),
            answer.isPresent(),
            membership.complete(),
            names.resolved()
        );
    }

    /** Per-budget spend sums over the budgets the viewer can see; costs are summed in micro-dollars. */
    private static List<BudgetSpend> totalByBudget(List<RankedMember> ranked, Set<String> visibleBudgetIds) {
        // The four maps share keys because each visible member merges into all of them, so the get
        // calls below never miss. LinkedHashMap keeps first-seen order, which follows the ranking:
        // the budget holding the top-ranked member comes first.
        LinkedHashMap<String, Long> requests = new LinkedHashMap<>();
        LinkedHashMap<String, Long> tokens = new LinkedHashMap<>();
        LinkedHashMap<String, Long> microDollars = new LinkedHashMap<>();
        LinkedHashMap<String, Integer> members = new LinkedHashMap<>();
        for (RankedMember member : ranked) {
            String budgetId = member.budgetId();
            if (!visibleBudgetIds.contains(budgetId)) {
                continue;
            }
            members.merge(budgetId, 1, Integer::sum);
            requests.merge(budgetId, member.usage().requests(), Long::sum);
            tokens.merge(budgetId, member.usage().tokens(), Long::sum);
            // Each member's cost is rounded to whole micro-dollars before adding, so the sum is
            // long arithmetic. For example, 0.1234567 becomes 123457 and is read back as 0.123457.
            microDollars.merge(budgetId, Math.round(member.usage().cost() * MICRO_DOLLARS), Long::sum);
        }
        return members
            .entrySet()
            .stream()
            .map(entry ->
                new BudgetSpend(
                    entry.getKey(),
                    entry.getValue(),
                    new WorkspaceUserUsage(
                        requests.get(entry.getKey()),
                        tokens.get(entry.getKey()),
                        microDollars.get(entry.getKey()) / MICRO_DOLLARS
                    )
                )
            )
            .toList();
    }

    private static final double MICRO_DOLLARS = 1_000_000.0d;

    private record RankedMember(String applicationId, String budgetId, WorkspaceUserUsage usage) {}

    public record Input(
        ExecutionContext executionContext,
        User user,
        String aiWorkspaceId,
        Instant from,
        Instant to,
        int page,
        int perPage
    ) {}
}
