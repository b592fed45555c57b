package com.mineza.gamma.module.aim.core.subscription.use_case;

/**
 * The A2A subscription transport surface — every operation the agent-to-agent endpoints expose, as the
 * shared {@link GetSubscriptionUseCase}/{@link CreateSubscriptionUseCase}/{@link AcceptSubscriptionUseCase}/{@link RejectSubscriptionUseCase}/{@link CloseSubscriptionUseCase}
 * — the A2A surface is a projection of the canonical subscription operations, so it shares them rather than
 * adding near-identical ones.
 */
public record A2aSubscriptionUseCases(
    GetSubscriptionUseCase get,
    CreateSubscriptionUseCase create,
    AcceptSubscriptionUseCase accept,
    RejectSubscriptionUseCase reject,
    CloseSubscriptionUseCase close
) {}
