@NullMarked
package com.mineza.gamma.module.aim.core.a2a.port.repository;

import org.jspecify.annotations.NullMarked;
