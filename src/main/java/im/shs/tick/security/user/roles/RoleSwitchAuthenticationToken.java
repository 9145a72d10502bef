package im.shs.tick.security.user.roles;

import im.shs.tick.security.common.TickAuthenticationToken;
import im.shs.tick.security.common.UserSource;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

/**
 * A role_switch request: the userId is its principal, the access token that the user holds its
 * credentials, and the deptId the department whose role the user switches to.
 */
public class RoleSwitchAuthenticationToken extends TickAuthenticationToken {

    private Integer deptId;

    public RoleSwitchAuthenticationToken(String tenantNo, UserSource source, Integer userId, Integer deptId,
            String accessToken) {
        super(tenantNo, source, userId, accessToken);
        this.deptId = deptId;
    }

    public RoleSwitchAuthenticationToken(Object principal, Object credentials,
            Collection<? extends GrantedAuthority> authorities) {
        super(principal, credentials, authorities);
    }

    public Integer getUserId() {
        return (Integer) getPrincipal();
    }

    public Integer getDeptId() {
        return deptId;
    }

    public String getAccessToken() {
        return (String) getCredentials();
    }

}
