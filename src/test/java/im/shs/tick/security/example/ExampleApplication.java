/*
 * Starts the example as a Spring Boot application that also acts as the resource server and its
 * one controller. Every request except /sms needs a bearer token, and GET /user returns the
 * TickUser passed to the method. The beans here supply the password encoder and the two logging
 * handlers, which AuthorizationServerConfig passes to its event publisher.
 */
package im.shs.tick.security.example;

import im.shs.tick.security.config.WebMvcConfiguration;
import im.shs.tick.security.handler.AuthenticationFailureHandler;
import im.shs.tick.security.handler.AuthenticationSuccessHandler;
import im.shs.tick.security.service.TickUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurerAdapter;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example application of the library, the caller's part and no more: the authorization server of
 * AuthorizationServerConfig, and a resource server whose GET /user hands the signed-in TickUser to
 * its controller method.
 */
@SpringBootApplication
@Import(WebMvcConfiguration.class)
@EnableResourceServer
@RestController
public class ExampleApplication extends ResourceServerConfigurerAdapter {

    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Override
    public void configure(HttpSecurity http) throws Exception {
        // Rules match in order, so the /sms rule must stay before anyRequest. Any other path
        // called without a bearer token answers 401, as the test checks for /user.
        http.authorizeRequests().antMatchers("/sms").permitAll().anyRequest().authenticated();
    }

    @GetMapping("/user")
    public TickUser user(TickUser user) {
        return user;
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        // The delegating encoder reads the {id} prefix of a stored value to choose the algorithm,
        // which is why the client secret carries {noop}.
        return PasswordEncoderFactories.createDelegatingPasswordEncoder();
    }

    @Bean
    public AuthenticationSuccessHandler successHandler() {
        // authentication.getName() gives the username here, because the principal of the
        // authenticated token is a UserDetails.
        return (authentication, request, response) -> log.info("signed in: {}", authentication.getName());
    }

    @Bean
    public AuthenticationFailureHandler failureHandler() {
        // Logs only the message; a wrong password and an unknown user both give the same
        // bad-credentials text.
        return (e, authentication, request, response) -> log.info("sign-in failed: {}", e.getMessage());
    }

}
