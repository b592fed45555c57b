@NullMarked
package com.mineza.gamma.module.aim.infra.adapter.model;

import org.jspecify.annotations.NullMarked;
