/*
 * Registers an MVC argument resolver so controller methods can declare a TickUser parameter and
 * receive the current user; the class also turns on Spring caching and asks to be ordered first
 * among configurers.
 */
package im.shs.tick.security.config;

import im.shs.tick.security.resolver.TokenArgumentResolver;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableCaching
@Order(Ordered.HIGHEST_PRECEDENCE)
public class WebMvcConfiguration implements WebMvcConfigurer {

    private static final Logger log = LoggerFactory.getLogger(WebMvcConfiguration.class);

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {
        // The resolver is created here, not as a bean, so it gets no injected dependencies; it is
        // appended after the resolvers already in the list.
        argumentResolvers.add(new TokenArgumentResolver());
    }

}
