package com.mineza.gamma.module.aim.core.subscription.use_case;

/**
 * The MCP subscription transport surface — every operation the subscription MCP tools expose, as the
 * shared {@link GetSubscriptionUseCase}/{@link CreateSubscriptionUseCase}/{@link AcceptSubscriptionUseCase}/{@link RejectSubscriptionUseCase}/{@link CloseSubscriptionUseCase}
 * — the MCP surface is a projection of the canonical subscription operations, so it shares them rather
 * than adding near-identical ones.
 */
public record McpSubscriptionUseCases(
    GetSubscriptionUseCase get,
    CreateSubscriptionUseCase create,
    AcceptSubscriptionUseCase accept,
    RejectSubscriptionUseCase reject,
    CloseSubscriptionUseCase close
) {}
