/*
 * Issues an OAuth2 token under the role switch grant type for a given userId and deptId, backed by
 * an access token the caller already holds. AbstractTokenGranter checks the grant type and client,
 * then calls getOAuth2Authentication. That method first requires integer userId and deptId values,
 * then checks the remaining parameters. It builds a RoleSwitchAuthenticationToken with the copied
 * parameters as details and lets the injected AuthenticationManager decide. Only an authenticated
 * result is paired with the client's OAuth2 request, and the base class's token services then
 * create the new access token.
 */
package im.shs.tick.security.user.roles;

import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;

import im.shs.tick.security.common.GrantType;
import im.shs.tick.security.common.UserSource;

import java.security.InvalidParameterException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AccountStatusException;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.common.exceptions.InvalidGrantException;
import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2RequestFactory;
import org.springframework.security.oauth2.provider.TokenRequest;
import org.springframework.security.oauth2.provider.token.AbstractTokenGranter;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;

/**
 * role switch token granter
 *
 */
public class RoleSwitchTokenGranter extends AbstractTokenGranter {

    /**
     * grant type
     */
    private static final String GRANT_TYPE = GrantType.ROLE_SWITCH.toString();

    /**
     * authentication manager
     */
    private final AuthenticationManager authenticationManager;

    /**
     * multi tenant is enabled
     */
    private final Boolean tenantEnabled;

    /**
     * constructor
     *
     * @param tenantEnabled        multi tenant is enabled
     * @param authenticationManager authentication manager
     * @param tokenServices the auth server token services
     * @param clientDetailsService the auth server client details service
     * @param requestFactory the auth server request factory
     */
    public RoleSwitchTokenGranter(Boolean tenantEnabled,
            AuthenticationManager authenticationManager,
            AuthorizationServerTokenServices tokenServices,
            ClientDetailsService clientDetailsService,
            OAuth2RequestFactory requestFactory) {
        // Binding GRANT_TYPE here means requests with any other grant_type are skipped by this
        // granter.
        super(tokenServices, clientDetailsService, requestFactory, GRANT_TYPE);
        this.authenticationManager = authenticationManager;
        this.tenantEnabled = tenantEnabled;
    }

    /**
     * Every failure path ends in an exception; the method returns only when the manager yields an
     * authenticated result.
     */
    @Override
    protected OAuth2Authentication getOAuth2Authentication(ClientDetails client, TokenRequest request) {

        // get request params
        Map<String, String> parameters = new LinkedHashMap<String, String>(request.getRequestParameters());
        String tenantNo = parameters.get("tenantNo");
        String source = parameters.get("source");
        // userId and deptId are parsed before the checks below, so a missing or non numeric value
        // is refused here, like the other missing parameters.
        if (!NumberUtil.isInteger(parameters.get("userId"))) {
            // NumberUtil.isInteger relies on int parsing. So "12" passes and becomes 12, while
            // "12a", an absent key or "2147483648" (one past the int maximum) all end here.
            throw new InvalidParameterException("missing parameter userId");
        }
        if (!NumberUtil.isInteger(parameters.get("deptId"))) {
            throw new InvalidParameterException("missing parameter deptId");
        }
        // Integer.valueOf cannot fail at this point because both values passed the integer checks
        // above.
        Integer userId = Integer.valueOf(parameters.get("userId"));
        Integer deptId = Integer.valueOf(parameters.get("deptId"));
        // The access token is read as a plain string and passed unchanged into the authentication
        // token.
        String accessToken = parameters.get("accessToken");

        // check params
        if (tenantEnabled && StrUtil.isBlank(tenantNo)) {
            // When tenancy is off, tenantNo is not checked, so it may reach the token below as
            // null or blank.
            throw new InvalidParameterException("missing parameter tenantNo");
        }
        if (StrUtil.isBlank(source)) {
            throw new InvalidParameterException("missing parameter source");
        }
        if (StrUtil.isBlank(accessToken)) {
            throw new InvalidParameterException("missing parameter accessToken");
        }

        // construct role switch authentication token
        Authentication userAuth = new RoleSwitchAuthenticationToken(tenantNo, UserSource.getSource(source),
                userId, deptId, accessToken);
        // Both branches build the token with the same arguments, tenantNo included, so the result
        // is the same whether tenancy is on or off.
        if (tenantEnabled) {
            userAuth = new RoleSwitchAuthenticationToken(tenantNo, UserSource.getSource(source),
                    userId, deptId, accessToken);
        }
        ((AbstractAuthenticationToken) userAuth).setDetails(parameters);

        // role switch authenticate
        try {
            userAuth = authenticationManager.authenticate(userAuth);
        } catch (AccountStatusException | BadCredentialsException e) {
            // Locked, disabled or expired accounts and bad credentials surface as invalid_grant;
            // any other exception from the manager propagates unchanged.
            throw new InvalidGrantException(e.getMessage());
        }

        // A null or unauthenticated result is refused with the numeric id in the message, for
        // example "Could not authenticate userId: 12".
        if (null != userAuth && userAuth.isAuthenticated()) {
            // The new OAuth2Authentication joins the client's stored request with the switched
            // user's authentication, and the base class's token services issue the token from it.
            return new OAuth2Authentication(request.createOAuth2Request(client), userAuth);
        } else {
            throw new InvalidGrantException("Could not authenticate userId: " + userId);
        }
    }

}
