package com.mineza.gamma.module.aim.core.deployable.port.service_provider;

/** Applies a JOLT spec to a JSON document and returns the transformed JSON string. */
public interface JoltTransformer {
  /** Runs the spec over the input. */
  String transform(String specJson, String inputJson);
}
