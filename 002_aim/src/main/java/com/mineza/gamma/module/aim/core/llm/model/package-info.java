@NullMarked
package com.mineza.gamma.module.aim.core.llm.model;

import org.jspecify.annotations.NullMarked;
