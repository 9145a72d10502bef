/*
 * Each test sends requests the providers must refuse, and checks a 400 with invalid_grant or a
 * given description. The last test leaves out a required parameter and expects a server error
 * instead.
 */
package im.shs.tick.security.example;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;

/**
 * What the providers refuse, each answered invalid_grant, and a request that misses a parameter.
 */
class ProviderRulesTest extends ExampleTest {

    @Test
    void refusesUnknownUserLockedAccountAndWrongPassword() throws Exception {
        expectInvalidGrant("user_password", "source", "admin", "username", "nobody", "password", "123456");
        // Admin exists only with source ADMIN, so the MEMBER lookup misses.
        expectInvalidGrant("user_password", "source", "member", "username", "admin", "password", "123456");
        // Carol's password is right but her account is locked.
        grant("mobile_password", "source", "member", "mobile", "13800000005", "password", "123456")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error_description").value("User account is locked"));
        expectInvalidGrant("mobile_password", "source", "member", "mobile", "13800000002", "password", "654321");
    }

    @Test
    void smsCodeMustBeTheOneSentAndServesOnce() throws Exception {
        String mobile = "13800000001";
        // No code has been sent to this mobile yet.
        expectInvalidGrant("mobile_sms", "source", "admin", "mobile", mobile, "smsCode", "123456");

        String smsCode = sendSmsCode(mobile);
        // Guarantees a six-digit value that differs from the sent code.
        String other = smsCode.equals("000000") ? "111111" : "000000";
        expectInvalidGrant("mobile_sms", "source", "admin", "mobile", mobile, "smsCode", other);
        accessToken("mobile_sms", "source", "admin", "mobile", mobile, "smsCode", smsCode);
        // The same code, which just succeeded, is refused on reuse.
        expectInvalidGrant("mobile_sms", "source", "admin", "mobile", mobile, "smsCode", smsCode);
    }

    @Test
    void roleSwitchNeedsAValidAccessTokenOfThatUser() throws Exception {
        String bobsToken = accessToken("mobile_password", "source", "member", "mobile", "13800000002",
                "password", "123456");
        expectInvalidGrant("role_switch", "source", "admin", "userId", "1", "deptId", "10", "accessToken", "unknown");
        // A valid token of bob (id 2) cannot switch the role of user 1.
        expectInvalidGrant("role_switch", "source", "admin", "userId", "1", "deptId", "10", "accessToken", bobsToken);
    }

    @Test
    void missingParameterIsRefused() throws Exception {
        // Without mobile the request ends in 500 server_error, not invalid_grant.
        grant("mobile_password", "source", "member", "password", "123456")
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.error").value("server_error"));
    }

}
