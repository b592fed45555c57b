package com.mineza.gamma.authorization.api;

import java.util.List;

/** The host's sharding tags, which place a PDP on gateways. */
public interface ApimShardingTagPort {
    void ensureTag(AuthzCallerContext caller, String tag);

    List<String> listTags(AuthzCallerContext caller);
}
