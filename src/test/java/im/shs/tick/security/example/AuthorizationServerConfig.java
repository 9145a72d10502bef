/*
 * Wires the example's authorization server. One in-memory client may use every GrantType value,
 * and the five token granters are joined in a CompositeTokenGranter. Each granter authenticates
 * through one shared ProviderManager that holds the five providers. That manager's event publisher
 * hands each success and failure to the project's handlers. One DefaultTokenServices both issues
 * tokens and lets the role-switch provider check them.
 */
package im.shs.tick.security.example;

import im.shs.tick.security.common.GrantType;
import im.shs.tick.security.handler.AuthenticationFailureHandler;
import im.shs.tick.security.handler.AuthenticationHandlerEventPublisher;
import im.shs.tick.security.handler.AuthenticationSuccessHandler;
import im.shs.tick.security.mobile.pwd.MobilePasswordAuthenticationProvider;
import im.shs.tick.security.mobile.pwd.MobilePasswordTokenGranter;
import im.shs.tick.security.mobile.sms.MobileSmsAuthenticationProvider;
import im.shs.tick.security.mobile.sms.MobileSmsTokenGranter;
import im.shs.tick.security.social.SocialAuthenticationProvider;
import im.shs.tick.security.social.SocialTokenGranter;
import im.shs.tick.security.user.UserPasswordAuthenticationProvider;
import im.shs.tick.security.user.UserPasswordTokenGranter;
import im.shs.tick.security.user.roles.RoleSwitchAuthenticationProvider;
import im.shs.tick.security.user.roles.RoleSwitchTokenGranter;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.CacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.CompositeTokenGranter;
import org.springframework.security.oauth2.provider.OAuth2RequestFactory;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.security.oauth2.provider.token.store.InMemoryTokenStore;

/**
 * The authorization server: one client allowed the five grant types, whose token requests the five
 * granters answer through a ProviderManager of the five providers.
 */
@Configuration
@EnableAuthorizationServer
public class AuthorizationServerConfig extends AuthorizationServerConfigurerAdapter {

    /**
     * Passed unchanged to every granter, and false when the property is not set.
     */
    @Value("${tick.security.tenant-enabled:false}")
    private boolean tenantEnabled;

    /**
     * One lookup service instance backs all five providers.
     */
    @Autowired
    private ExampleUserDetailsService userDetailsService;

    @Autowired
    private PasswordEncoder passwordEncoder;

    /**
     * Supplies the cache that the SMS provider reads codes from and evicts matched codes from.
     */
    @Autowired
    private CacheManager cacheManager;

    @Autowired
    private AuthenticationSuccessHandler successHandler;

    @Autowired
    private AuthenticationFailureHandler failureHandler;

    /**
     * Keeps issued tokens only in memory, so they do not outlive the running application.
     */
    @Bean
    public DefaultTokenServices tokenServices() {
        DefaultTokenServices tokenServices = new DefaultTokenServices();
        tokenServices.setTokenStore(new InMemoryTokenStore());
        return tokenServices;
    }

    @Override
    public void configure(ClientDetailsServiceConfigurer clients) throws Exception {
        // The allowed grant types are the lowercase names from GrantType.toString; for example,
        // MOBILE_SMS becomes mobile_sms. The {noop} prefix tells a delegating password encoder to
        // compare the secret as plain text.
        clients.inMemory().withClient("tick").secret("{noop}secret").scopes("all")
                .authorizedGrantTypes(Arrays.stream(GrantType.values()).map(GrantType::toString).toArray(String[]::new));
    }

    @Override
    public void configure(AuthorizationServerEndpointsConfigurer endpoints) {
        // Calls on a @Configuration bean method go through the Spring proxy and return the same
        // bean. So the endpoints, the granters and the role-switch provider all share one token
        // store.
        DefaultTokenServices tokenServices = tokenServices();
        // ProviderManager hands a token only to the providers whose supports accepts its class.
        // None of the five token classes extends another, so each class reaches only its own
        // provider.
        ProviderManager authenticationManager = new ProviderManager(
                new UserPasswordAuthenticationProvider(userDetailsService, passwordEncoder),
                new MobilePasswordAuthenticationProvider(userDetailsService, passwordEncoder),
                new MobileSmsAuthenticationProvider(userDetailsService, cacheManager.getCache(SmsGatewayStandIn.CACHE)),
                new SocialAuthenticationProvider(userDetailsService),
                new RoleSwitchAuthenticationProvider(userDetailsService, tokenServices));
        // ProviderManager erases credentials before it publishes success, so the success handler
        // sees a token whose credentials are null. The publisher reads the current servlet
        // request, so authentication must run on a request thread.
        authenticationManager.setAuthenticationEventPublisher(
                new AuthenticationHandlerEventPublisher(successHandler, failureHandler));

        // Set on the endpoints as well, so tokens that the granters issue are the ones the
        // endpoints and the role-switch check look up.
        endpoints.tokenServices(tokenServices);
        // Taken from the endpoints configurer, so the custom granters load clients and build
        // OAuth2 requests with the same services the endpoints use.
        ClientDetailsService clientDetailsService = endpoints.getClientDetailsService();
        OAuth2RequestFactory requestFactory = endpoints.getOAuth2RequestFactory();
        // CompositeTokenGranter asks each granter in turn and returns the first token that is not
        // null. Setting it replaces the default granters, so only these five grant types are
        // answered at the token endpoint.
        endpoints.tokenGranter(new CompositeTokenGranter(Arrays.asList(
                new UserPasswordTokenGranter(tenantEnabled, authenticationManager, tokenServices,
                        clientDetailsService, requestFactory),
                new MobilePasswordTokenGranter(tenantEnabled, authenticationManager, tokenServices,
                        clientDetailsService, requestFactory),
                new MobileSmsTokenGranter(tenantEnabled, authenticationManager, tokenServices,
                        clientDetailsService, requestFactory),
                new SocialTokenGranter(tenantEnabled, authenticationManager, tokenServices,
                        clientDetailsService, requestFactory),
                new RoleSwitchTokenGranter(tenantEnabled, authenticationManager, tokenServices,
                        clientDetailsService, requestFactory))));
    }

}
