package com.mineza.gamma.module.aim.core.provider.model;

import io.gravitee.gamma.definition.entityid.EntityId;
import io.gravitee.gamma.definition.entityid.EntitySlug;

import java.util.UUID;

/** Entity ids for providers and their models; they carry no org or environment. */
public final class ProviderEntityId {

  public static final String PROVIDER_TYPE = "provider";
  public static final String MODEL_TYPE = "provider-model";

  private ProviderEntityId() {}

  public static String of(String providerSlug) {
    return new EntityId(PROVIDER_TYPE, providerSlug).value();
  }

  public static String ofModel(String providerSlug, UUID providerId, ProviderModel model) {
    // The value is built from "<providerSlug>.<segment>" under the "provider-model" type.
    return new EntityId(MODEL_TYPE, providerSlug + "." + modelSegment(providerId, model)).value();
  }

  /**
   * The model's segment in a provider-model entity id: its derived slug when the name yields one,
   * else the model UUID.
   */
  public static String modelSegment(UUID providerId, ProviderModel model) {
    // Falls back to the UUID only when toSlug returns null. That UUID is stable because idIn is
    // derived from the name.
    var slug = EntitySlug.toSlug(model.name());
    return slug != null ? slug : model.idIn(providerId).toString();
  }
}
