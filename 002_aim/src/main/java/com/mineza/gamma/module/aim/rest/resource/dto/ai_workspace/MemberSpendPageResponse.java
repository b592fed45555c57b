package com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.use_case.RankWorkspaceMembersBySpendUseCase;

import java.util.List;

/**
 * JSON rendering of one page of a workspace's members ranked by spend. The per-member {@code usage} of
 * {@link com.mineza.gamma.module.aim.core.ai_workspace.use_case.RankWorkspaceMembersBySpendUseCase} is
 * flattened into each {@link Entry} (requests / tokens / cost), and {@code budgets} holds the per-budget totals;
 * {@code spendKnown}, {@code complete} and {@code namesKnown} are passed through from the use case output.
 */
public record MemberSpendPageResponse(
  List<Entry> members,
  long total,
  int page,
  int perPage,
  List<BudgetEntry> budgets,
  boolean spendKnown,
  boolean complete,
  boolean namesKnown) {

  /**
   * One ranked member. requests, tokens and cost are lifted out of its usage, so each entry is
   * flat with no nested usage object.
   */
  public record Entry(String applicationId, String name, String budgetId, long requests, long tokens, double cost) {}

  /** Spend totals for one budget, with the number of members on it. */
  public record BudgetEntry(String budgetId, int members, long requests, long tokens, double cost) {}

  /**
   * page and perPage are echoed from the caller, while total and the three flags come from output.
   * Members and budgets keep the order output gives them, so the spend ranking survives. For
   * example, members ranked A then B render as A then B.
   */
  public static MemberSpendPageResponse of(RankWorkspaceMembersBySpendUseCase.Output output, int page, int perPage) {
    List<Entry> entries = output.members().stream()
      .map(m -> new Entry(m.applicationId(), m.name(), m.budgetId(), m.usage().requests(), m.usage().tokens(), m.usage().cost()))
      .toList();
    List<BudgetEntry> budgets = output.budgets().stream()
      .map(b -> new BudgetEntry(b.budgetId(), b.members(), b.usage().requests(), b.usage().tokens(), b.usage().cost()))
      .toList();
    return new MemberSpendPageResponse(
      entries, output.total(), page, perPage, budgets, output.spendKnown(), output.complete(), output.namesKnown()
    );
  }
}
