package com.mineza.gamma.module.aim.core.provider.model;

import java.util.List;

/**
 * Which consumers a provider change did not fully reach.
 *
 * @param draftOnly consumers the change reached only in draft
 * @param failed consumers the change failed to reach
 * @param credentialSyncOff consumers whose credential was not synchronised
 */
public record ProviderPropagation(
    List<String> draftOnly, List<String> failed, List<String> credentialSyncOff) {

  /**
   * All three lists are empty.
   */
  public static final ProviderPropagation NONE = new ProviderPropagation(List.of(), List.of());

  /**
   * Each list is copied. A null list or element is rejected.
   */
  public ProviderPropagation {
    draftOnly = List.copyOf(draftOnly);
    failed = List.copyOf(failed);
    credentialSyncOff = List.copyOf(credentialSyncOff);
  }

  /**
   * credentialSyncOff is left empty.
   */
  public ProviderPropagation(List<String> draftOnly, List<String> failed) {
    this(draftOnly, failed, List.of());
  }
}
