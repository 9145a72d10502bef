/*
 * Each test gets an access token through one grant type, loads the user behind it from the token
 * services and checks its username, source and tenant. assertUser also checks that the stored
 * request details hold no password. A subclass that changes the tenant overrides userTenant along
 * with tenantNo.
 */
package im.shs.tick.security.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import im.shs.tick.security.common.UserSource;
import im.shs.tick.security.service.TickUser;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.authority.AuthorityUtils;

/**
 * Each grant type turns a token request into an access token for the right user. Without tenants
 * the lookups find the first user of that name, of tenant t1.
 */
class GrantTypesTest extends ExampleTest {

    /**
     * The tenant of the users that the grants find.
     */
    protected String userTenant() {
        // Without a tenant the lookups return the first match, and the t1 users come first.
        return "t1";
    }

    private void assertUser(String accessToken, String username, UserSource source) {
        TickUser user = userOf(accessToken);
        assertEquals(username, user.getUsername());
        assertEquals(source, user.getSource());
        assertEquals(userTenant(), user.getTenantNo());
        // The token store keeps the request's parameters as details, but not a password.
        Map<?, ?> details = (Map<?, ?>) tokenServices.loadAuthentication(accessToken).getUserAuthentication()
                .getDetails();
        assertFalse(details.containsKey("password"));
    }

    @Test
    void userPassword() throws Exception {
        // Source admin selects the ADMIN users, so admin id 1 is found by name.
        assertUser(accessToken("user_password", "source", "admin", "username", "admin", "password", "123456"),
                "admin", UserSource.ADMIN);
    }

    @Test
    void mobilePassword() throws Exception {
        // 13800000002 is bob's mobile in both tenants.
        assertUser(accessToken("mobile_password", "source", "member", "mobile", "13800000002", "password", "123456"),
                "bob", UserSource.MEMBER);
    }

    @Test
    void mobileSms() throws Exception {
        // The code is read back from the cache that the grant checks.
        String smsCode = sendSmsCode("13800000002");
        assertUser(accessToken("mobile_sms", "source", "member", "mobile", "13800000002", "smsCode", smsCode),
                "bob", UserSource.MEMBER);
    }

    @Test
    void socialOpenid() throws Exception {
        // The openid is the code itself, and wx-bob is bob's WECHAT openid.
        assertUser(accessToken("social_openid", "source", "member", "type", "wechat", "code", "wx-bob"),
                "bob", UserSource.MEMBER);
    }

    @Test
    void roleSwitch() throws Exception {
        String accessToken = accessToken("user_password", "source", "admin", "username", "admin", "password", "123456");
        // 1 without a tenant, 3 with t2.
        String userId = userOf(accessToken).getId().toString();

        // The role switch presents the same user's own access token, and department 20 maps to
        // ROLE_FINANCE.
        String switched = accessToken("role_switch", "source", "admin", "userId", userId, "deptId", "20",
                "accessToken", accessToken);
        assertUser(switched, "admin", UserSource.ADMIN);
        assertEquals(20, userOf(switched).getInfos().get("deptId"));
        // List.copyOf turns the authorities collection into a List, so it compares by List
        // equality with createAuthorityList's result.
        assertEquals(AuthorityUtils.createAuthorityList("ROLE_FINANCE"), List.copyOf(userOf(switched).getAuthorities()));
    }

}
