/*
 * Registers the aim module's core use cases and domain services as Spring beans without those
 * classes depending on Spring annotations themselves. The scan covers the
 * com.mineza.gamma.module.aim.core package tree and accepts only classes annotated with UseCase or
 * DomainService. A fixed list of such classes is then removed from the scan. The class body is
 * empty, so all of the behaviour comes from the annotations.
 */
package com.mineza.gamma.module.aim.infra.config;

import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyImportDomainService;
import com.mineza.gamma.module.aim.core.agent.domain_service.AgentCardFetchDomainService;
import com.mineza.gamma.module.aim.core.identity.use_case.connection.GetAmConnectionUseCase;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyImportDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyImportDomainService;
import com.mineza.gamma.module.aim.core.subscription.use_case.AcceptSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ChangeSubscriptionEndDateUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.CloseSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.CreateSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ExpireApiKeyUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ExportSubscriptionsUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.GetSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ListSubscriptionsUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.PauseSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.RejectSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.RenewApiKeyUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ResumeSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.RevokeApiKeyUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.TransferSubscriptionUseCase;

import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.core.UseCase;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;

@Configuration
@ComponentScan(
    basePackages = "com.mineza.gamma.module.aim.core",
    useDefaultFilters = false,
    includeFilters = {
        @ComponentScan.Filter(type = FilterType.ANNOTATION, classes = UseCase.class),
        @ComponentScan.Filter(type = FilterType.ANNOTATION, classes = DomainService.class),
    },
    excludeFilters = {
        @ComponentScan.Filter(
            type = FilterType.ASSIGNABLE_TYPE,
            classes = {
                AgentCardFetchDomainService.class,
                GetAmConnectionUseCase.class,
                LlmProxyImportDomainService.class,
                A2aProxyImportDomainService.class,
                McpProxyImportDomainService.class,
                AcceptSubscriptionUseCase.class,
                ChangeSubscriptionEndDateUseCase.class,
                CloseSubscriptionUseCase.class,
                CreateSubscriptionUseCase.class,
                ExpireApiKeyUseCase.class,
                ExportSubscriptionsUseCase.class,
                GetSubscriptionUseCase.class,
                ListSubscriptionsUseCase.class,
                PauseSubscriptionUseCase.class,
                RejectSubscriptionUseCase.class,
                RenewApiKeyUseCase.class,
                ResumeSubscriptionUseCase.class,
                RevokeApiKeyUseCase.class,
                TransferSubscriptionUseCase.class,
            }
        ),
    },
    nameGenerator = FullyQualifiedAnnotationBeanNameGenerator.class
)
public class AimCoreConfiguration {

}
