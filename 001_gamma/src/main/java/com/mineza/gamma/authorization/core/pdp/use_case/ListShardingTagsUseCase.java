/*
 * Lists sharding tags through the host port.
 */
package com.mineza.gamma.authorization.core.pdp.use_case;

import com.mineza.gamma.authorization.api.ApimShardingTagPort;
import com.mineza.gamma.authorization.api.AuthzCallerContext;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.util.List;

/** The sharding tags the caller may place a PDP on. */
@UseCase
@AllArgsConstructor
public class ListShardingTagsUseCase {

    private final ApimShardingTagPort shardingTags;

    public record Input(AuthzCallerContext caller) {}

    public record Output(List<String> tags) {}

    public Output execute(Input input) {
        // The whole answer comes from the port, given the caller context; nothing is filtered
        // here.
        return new Output(shardingTags.listTags(input.caller()));
    }
}
