package com.mineza.gamma.module.aim.core.subscription.use_case;

/**
 * The LLM subscription transport surface — every operation the subscription LLM tools expose, as the
 * shared {@link GetSubscriptionUseCase}/{@link CreateSubscriptionUseCase}/{@link AcceptSubscriptionUseCase}/{@link RejectSubscriptionUseCase}/{@link CloseSubscriptionUseCase}
 * — the LLM surface is a projection of the canonical subscription operations, so it shares them rather
 * than adding near-identical ones.
 */
public record LlmSubscriptionUseCases(
    GetSubscriptionUseCase get,
    CreateSubscriptionUseCase create,
    AcceptSubscriptionUseCase accept,
    RejectSubscriptionUseCase reject,
    CloseSubscriptionUseCase close
) {}
