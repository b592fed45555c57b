package com.mineza.gamma.module.aim.infra.repository.authprofile;

import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfile;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileOrigin;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileStrategy;
import com.mineza.gamma.module.aim.core.authprofile.port.repository.AuthProfileRepository;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;
import lombok.RequiredArgsConstructor;
import org.bson.Document;
import org.jspecify.annotations.Nullable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/** MongoDB adapter for {@link AuthProfileRepository}: one document per profile, credentials stay encrypted. */
@RequiredArgsConstructor
public class MongoAuthProfileRepository implements AuthProfileRepository {

    /**
     * Fixed collection name with no prefix applied; every call names it explicitly because the
     * documents are raw Document objects with no mapping annotation.
     */
    static final String COLLECTION = "aim_auth_profiles";

    private final MongoOperations mongoOperations;

    @Override
    public AuthProfile save(AuthProfile p) {
        // Instants become java.util.Date through date(), so null timestamps are stored as null
        // fields; enums are stored by name() and origin may be null.
        Document doc = new Document("_id", p.id().toString())
            .append("environmentId", p.environmentId())
            .append("name", p.name())
            .append("strategy", p.strategy().name())
            .append("encryptedCredentials", p.encryptedCredentials())
            .append("owner", p.owner())
            .append("expiresAt", date(p.expiresAt()))
            .append("origin", p.origin() == null ? null : p.origin().name())
            .append("createdAt", date(p.createdAt()))
            .append("updatedAt", date(p.updatedAt()))
            .append("credentialsRotatedAt", date(p.credentialsRotatedAt()))
            .append("serviceId", p.serviceId());
        // save on a document carrying _id replaces any document with that id or inserts one, so
        // this upserts the whole profile and any field not appended above is gone after the next
        // save.
        mongoOperations.save(doc, COLLECTION);
        // Returns the instance it was given; nothing generated by the store is read back.
        return p;
    }

    @Override
    public Optional<AuthProfile> findById(String environmentId, UUID id) {
        // Matching environmentId as well as _id means an id that exists in another environment
        // yields empty rather than that profile.
        Query query = Query.query(Criteria.where("_id").is(id.toString()).and("environmentId").is(environmentId));
        return Optional.ofNullable(mongoOperations.findOne(query, Document.class, COLLECTION)).map(MongoAuthProfileRepository::toDomain);
    }

    /** Pages are 1-based; a query matches names containing it, whatever the case. */
    @Override
    public Page findByEnvironment(String environmentId, @Nullable String query, int page, int perPage) {
        Criteria criteria = Criteria.where("environmentId").is(environmentId);
        if (query != null && !query.isBlank()) {
            // Pattern.quote makes the trimmed query literal, so characters such as '.' or '*'
            // match themselves; a null or blank query adds no name filter.
            criteria = criteria.and("name").regex(Pattern.quote(query.trim()), "i");
        }
        // The total counts every match of the same criteria, not just the returned page.
        long total = mongoOperations.count(Query.query(criteria), COLLECTION);
        // Sorting by name then _id gives a stable order when names tie, so consecutive pages
        // neither overlap nor skip; page values below 1 are treated as 1. Example: page 3 with
        // perPage 20 skips 40 documents and returns at most 20.
        Query paged = Query.query(criteria).with(Sort.by("name", "_id")).skip((long) (Math.max(page, 1) - 1) * perPage).limit(perPage);
        List<AuthProfile> content = mongoOperations.find(paged, Document.class, COLLECTION).stream().map(MongoAuthProfileRepository::toDomain).toList();
        return new Page(content, total);
    }

    @Override
    public void deleteById(String environmentId, UUID id) {
        // An id that is absent or belongs to another environment removes nothing and raises no
        // error.
        mongoOperations.remove(Query.query(Criteria.where("_id").is(id.toString()).and("environmentId").is(environmentId)), COLLECTION);
    }

    private static AuthProfile toDomain(Document d) {
        // origin is optional, so it is only converted when present; strategy goes straight to
        // valueOf, which throws IllegalArgumentException for a name the enum does not define.
        String origin = d.getString("origin");
        return new AuthProfile(
            UUID.fromString(d.getString("_id")),
            d.getString("environmentId"),
            d.getString("name"),
            AuthProfileStrategy.valueOf(d.getString("strategy")),
            d.getString("encryptedCredentials"),
            d.getString("owner"),
            instant(d.getDate("expiresAt")),
            origin == null ? null : AuthProfileOrigin.valueOf(origin),
            instant(d.getDate("createdAt")),
            instant(d.getDate("updatedAt")),
            instant(d.getDate("credentialsRotatedAt")),
            d.getString("serviceId")
        );
    }

    private static @Nullable Date date(@Nullable Instant instant) {
        return instant == null ? null : Date.from(instant);
    }

    private static @Nullable Instant instant(@Nullable Date date) {
        return date == null ? null : date.toInstant();
    }
}
