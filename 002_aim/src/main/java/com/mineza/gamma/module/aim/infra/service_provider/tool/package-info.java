@NullMarked
package com.mineza.gamma.module.aim.infra.service_provider.tool;

import org.jspecify.annotations.NullMarked;
