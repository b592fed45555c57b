package com.mineza.gamma.module.aim.core.a2a.port.service_provider;

import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyPlan;

import java.util.List;

/** Reads the APIM plans of an A2A proxy. */
public interface A2aApimPlanSourcePort {
    /**
     * Returns a plain list, so an unknown proxy and a proxy without plans look alike.
     */
    List<A2aProxyPlan> findPlansByA2aProxyId(String a2aProxyId, String environmentId);
}
