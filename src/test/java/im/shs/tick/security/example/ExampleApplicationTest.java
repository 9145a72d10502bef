/*
 * Runs the example end to end through MockMvc, using the helpers of ExampleTest. One test obtains
 * an access token and calls GET /user with it. The other checks that a successful sign-in and a
 * failed one each reach their handler, which verify requires to be mocks.
 */
package im.shs.tick.security.example;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.isA;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import im.shs.tick.security.service.TickUser;
import im.shs.tick.security.user.UserPasswordAuthenticationToken;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.BadCredentialsException;

class ExampleApplicationTest extends ExampleTest {

    @Test
    void controllerGetsTheSignedInUser() throws Exception {
        // The pairs after the grant type are request parameters: source member, mobile 13800000002
        // and password 123456.
        String accessToken = accessToken("mobile_password", "source", "member", "mobile", "13800000002",
                "password", "123456");

        // The response gives source as the enum name MEMBER, although the request sent lowercase
        // member. It also gives tenantNo t1 from the user data.
        mvc.perform(get("/user").header(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.id").value(2))
                .andExpect(jsonPath("$.username").value("bob"))
                .andExpect(jsonPath("$.tenantNo").value("t1"))
                .andExpect(jsonPath("$.source").value("MEMBER"));
        // Without the Authorization header the resource server rejects the request with 401.
        mvc.perform(get("/user")).andExpect(status().isUnauthorized());
    }

    @Test
    void eachOutcomeReachesItsHandler() throws Exception {
        // An admin signs in with user_password; the success handler must receive an authenticated
        // token whose principal is the TickUser with id 1.
        accessToken("user_password", "source", "admin", "username", "admin", "password", "123456");
        verify(successHandler).handle(
                argThat(authentication -> authentication.isAuthenticated()
                        && ((TickUser) authentication.getPrincipal()).getId() == 1),
                any(HttpServletRequest.class), any(HttpServletResponse.class));

        // With a wrong password, the failure handler gets a BadCredentialsException together with
        // the request token. That token's principal is still the raw username admin, not a user
        // object.
        expectInvalidGrant("user_password", "source", "admin", "username", "admin", "password", "wrong");
        verify(failureHandler).handle(isA(BadCredentialsException.class),
                argThat(authentication -> authentication instanceof UserPasswordAuthenticationToken
                        && "admin".equals(authentication.getPrincipal())),
                any(HttpServletRequest.class), any(HttpServletResponse.class));
    }

}
