package im.shs.tick.security.example;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import im.shs.tick.security.handler.AuthenticationFailureHandler;
import im.shs.tick.security.handler.AuthenticationSuccessHandler;
import im.shs.tick.security.service.TickUser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.cache.CacheManager;
import org.springframework.http.HttpHeaders;
import org.springframework.security.oauth2.provider.token.ResourceServerTokenServices;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Runs the example application and sends it token requests as the client "tick" does.
 */
@SpringBootTest
@AutoConfigureMockMvc
abstract class ExampleTest {

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected ResourceServerTokenServices tokenServices;

    @Autowired
    private CacheManager cacheManager;

    @MockBean
    protected AuthenticationSuccessHandler successHandler;

    @MockBean
    protected AuthenticationFailureHandler failureHandler;

    /**
     * The tenant that the token requests name: none with tenants off.
     */
    protected String tenantNo() {
        return null;
    }

    /**
     * POST /oauth/token with the grant type and the parameters, given as name and value in turn.
     */
    protected ResultActions grant(String grantType, String... parameters) throws Exception {
        MockHttpServletRequestBuilder request = post("/oauth/token").param("grant_type", grantType)
                .header(HttpHeaders.AUTHORIZATION, "Basic " + HttpHeaders.encodeBasicAuth("tick", "secret", null));
        if (tenantNo() != null) {
            request.param("tenantNo", tenantNo());
        }
        for (int i = 0; i < parameters.length; i += 2) {
            request.param(parameters[i], parameters[i + 1]);
        }
        return mvc.perform(request);
    }

    protected String accessToken(String grantType, String... parameters) throws Exception {
        String body = grant(grantType, parameters).andExpect(status().isOk()).andReturn().getResponse()
                .getContentAsString();
        return JsonPath.read(body, "$.access_token");
    }

    protected void expectInvalidGrant(String grantType, String... parameters) throws Exception {
        grant(grantType, parameters).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("invalid_grant"));
    }

    /**
     * The user that the token services hold for the access token.
     */
    protected TickUser userOf(String accessToken) {
        return (TickUser) tokenServices.loadAuthentication(accessToken).getPrincipal();
    }

    /**
     * Has the SMS gateway stand-in send a code to the mobile, and reads it where the gateway keeps it.
     */
    protected String sendSmsCode(String mobile) throws Exception {
        mvc.perform(post("/sms").param("mobile", mobile)).andExpect(status().isOk());
        return cacheManager.getCache(SmsGatewayStandIn.CACHE).get(mobile, String.class);
    }

}
