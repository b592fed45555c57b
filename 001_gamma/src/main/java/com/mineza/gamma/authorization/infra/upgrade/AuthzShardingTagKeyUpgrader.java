package com.mineza.gamma.authorization.infra.upgrade;

import com.mineza.gamma.authorization.core.pdp.model.AuthzTargetPdpIdFormat;

import io.gravitee.common.utils.IdGenerator;
import io.gravitee.node.api.upgrader.Upgrader;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.slf4j.Logger;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Moves every PDP whose tag is not a valid sharding tag key to the key derived from that tag.
 *
 * A PDP whose tag already is a key is left alone. Policy and entity targets naming the old scope are repointed to the
 * new one.
 *
 * Idempotent: the target swap is keyed on the scope value and the tag is swapped last in a single update, so a second run
 * finds nothing to do, and a run that failed part way is finished by the next.
 */
public class AuthzShardingTagKeyUpgrader implements Upgrader {

    private static final Logger log = NodeLoggerFactory.getLogger(AuthzShardingTagKeyUpgrader.class);

    /**
     * Runs between the entity backfill (670) and the schema migration (690).
     */
    static final int ORDER = 680;

    private static final String PDPS = "authz_pdps";
    private static final String POLICIES = "authz_policies";
    private static final String ENTITIES = "authz_entities";

    private final MongoOperations mongo;
    private final String collectionPrefix;

    public AuthzShardingTagKeyUpgrader(final MongoOperations mongo, final String collectionPrefix) {
        this.mongo = mongo;
        this.collectionPrefix = collectionPrefix == null ? "" : collectionPrefix;
    }

    @Override
    public int getOrder() {
        return ORDER;
    }

    @Override
    public String identifier() {
        return "authz-sharding-tag-key-v1";
    }

    @Override
    public boolean upgrade() {
        try {
            // Every decision is made before any write, so collisions are judged against the tags
            // as they were stored.
            final List<ScopeRewrite> rewrites = plan();
            for (final ScopeRewrite rewrite : rewrites) {
                apply(rewrite);
            }
            if (!rewrites.isEmpty()) {
                log.info(
                    "authz sharding tag migration: moved {} PDP tag(s) to their stored key,"
                        + " and repointed the policy and entity targets that addressed them;"
                        + " redeploy those policies to pick up the new scope",
                    rewrites.size()
                );
            }
            return true;
        } catch (final RuntimeException e) {
            log.error("authz sharding tag migration failed; will retry on the next start", e);
            return false;
        }
    }

    /** The migration decisions, made before anything is written: an ambiguous case is reported, not guessed at. */
    private List<ScopeRewrite> plan() {
        // Only PDPs with a non-null tag are loaded. A missing tag does not match ne(null).
        final Query query = new Query(Criteria.where("tag").ne(null));
        query.fields().include("environmentId").include("targetPdpId").include("tag");
        final List<Document> pdps = mongo.find(query, Document.class, collection(PDPS));
        // A derived tag already held by another PDP on the same target is left to an operator.
        final Set<String> occupied = new HashSet<>();
        // Seeded with every current tag, including ones about to move, so a derived key equal to a
        // tag another PDP still holds is refused.
        for (final Document pdp : pdps) {
            occupied.add(scopeKey(pdp.getString("environmentId"), pdp.getString("targetPdpId"), pdp.getString("tag")));
        }
        final List<ScopeRewrite> rewrites = new ArrayList<>();
        for (final Document pdp : pdps) {
            final String tag = pdp.getString("tag");
            // This is what makes a second run do nothing: once moved, a tag is a key and is
            // skipped.
            if (tag == null || tag.isBlank() || AuthzTargetPdpIdFormat.isShardingTagKey(tag)) {
                // No tag, or already a valid key: nothing to move.
                continue;
            }
            final String environmentId = pdp.getString("environmentId");
            final String targetPdpId = pdp.getString("targetPdpId");
            final String newTag = IdGenerator.generate(tag);
            // That PDP is left unmoved and only reported. The run still succeeds.
            if (newTag == null || newTag.isBlank()) {
                log.warn(
                    "authz sharding tag migration: PDP {} in environment {} carries tag '{}', which derives to an empty key;"
                        + " re-register it with a tag that has letters or digits",
                    pdp.get("_id"),
                    environmentId,
                    tag
                );
            } else {
                final String key = scopeKey(environmentId, targetPdpId, newTag);
                if (occupied.contains(key)) {
                    log.warn(
                        "authz sharding tag migration: PDP {} in environment {} would move from tag '{}' to '{}',"
                            + " which is already taken on target '{}'; resolve the two by hand",
                        pdp.get("_id"),
                        environmentId,
                        tag,
                        newTag,
                        targetPdpId
                    );
                } else {
                    // Reserved so a second PDP that derives the same key on the same target is
                    // reported instead of being moved onto it.
                    occupied.add(key);
                    rewrites.add(
                        new ScopeRewrite(
                            pdp.get("_id"),
                            environmentId,
                            newTag,
                            scope(targetPdpId, tag),
                            scope(targetPdpId, newTag)
                        )
                    );
                }
            }
        }
        return rewrites;
    }

    private void apply(final ScopeRewrite rewrite) {
        for (final String targeted : List.of(POLICIES, ENTITIES)) {
            // $addToSet then $pull, never a positional rewrite: both only ever touch the scopes that
            // were present, and the pair is safe to replay as a whole.
            final Query addressing = new Query(
                Criteria.where("environmentId").is(rewrite.environmentId()).and("targets").is(rewrite.oldScope())
            );
            // addToSet runs before pull because both use the same query on the old scope. Pulling
            // first would stop the addToSet from matching any document. addToSet also avoids a
            // duplicate where the new scope is already present.
            mongo.updateMulti(addressing, new Update().addToSet("targets", rewrite.newScope()), collection(targeted));
            mongo.updateMulti(addressing, new Update().pull("targets", rewrite.oldScope()), collection(targeted));
        }
        // The PDP's tag moves last: a run that fails before this still finds the PDP under its old tag and
        // repoints its targets on the next start.
        mongo.updateFirst(new Query(Criteria.where("_id").is(rewrite.pdpId())), new Update().set("tag", rewrite.newTag()), collection(PDPS));
    }

    private String collection(final String name) {
        return collectionPrefix + name;
    }

    /** The scope value policy and entity targets address a PDP with: the PDP id and its tag joined by {@code @}. */
    private static String scope(final String targetPdpId, final String tag) {
        // For example, "pdp-1" and "eu" give "pdp-1@eu".
        return targetPdpId + "@" + tag;
    }

    /** Scope-prefixed so two environments may legitimately carry the same scope. */
    private static String scopeKey(final String environmentId, final String targetPdpId, final String tag) {
        // A null part is written as the text "null", so PDPs without an environment share one
        // scope.
        return environmentId + "|" + targetPdpId + "|" + tag;
    }

    /** A PDP whose tag is not its key, and the two values a policy or entity address it by. */
    private record ScopeRewrite(Object pdpId, String environmentId, String newTag, String oldScope, String newScope) {}
}
