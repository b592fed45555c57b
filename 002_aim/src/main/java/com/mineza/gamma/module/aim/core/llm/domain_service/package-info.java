@NullMarked
package com.mineza.gamma.module.aim.core.llm.domain_service;

import org.jspecify.annotations.NullMarked;
