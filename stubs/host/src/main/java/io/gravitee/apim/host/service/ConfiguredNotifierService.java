// Stand-in for the host's notifier plugins: the notifiers named by the setting host.notifiers (id:type:name, comma separated).
package io.gravitee.apim.host.service;

import io.gravitee.rest.api.model.notification.NotifierEntity;
import io.gravitee.rest.api.service.NotifierService;
import java.util.Arrays;
import java.util.List;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ConfiguredNotifierService implements NotifierService {

    private final List<NotifierEntity> notifiers;

    public ConfiguredNotifierService(@Value("${host.notifiers:default-email:EMAIL:Default Mail Notifier,default-webhook:WEBHOOK:Default Webhook Notifier}") String notifiers) {
        this.notifiers = Arrays.stream(notifiers.split(","))
            .map(String::trim)
            .filter(s -> !s.isEmpty())
            .map(s -> s.split(":", 3))
            .map(p -> new NotifierEntity(p[0], p.length > 1 ? p[1] : p[0], p.length > 2 ? p[2] : p[0]))
            .toList();
    }

    @Override
    public List<NotifierEntity> list() {
        return notifiers;
    }
}
