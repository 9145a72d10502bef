package im.shs.tick.security.example;

import org.springframework.test.context.TestPropertySource;

/**
 * The same grants with tenants on: each request names tenant t2, and the lookups' tenant twins find
 * the users of t2, not the first user of that name.
 */
@TestPropertySource(properties = "tick.security.tenant-enabled=true")
class TenantGrantTypesTest extends GrantTypesTest {

    @Override
    protected String tenantNo() {
        return "t2";
    }

    @Override
    protected String userTenant() {
        return "t2";
    }

}
