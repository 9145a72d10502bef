/*
 * Exchanges a third party authorization code for an OAuth2 token under the social openid grant
 * type. Spring's AbstractTokenGranter first matches the request's grant type and client, then
 * calls getOAuth2Authentication, and its token services turn the result into an access token.
 * getOAuth2Authentication validates the request parameters and wraps them in a
 * SocialAuthenticationToken. The injected AuthenticationManager then checks that token, and the
 * authenticated user is paired with the client's OAuth2 request.
 */
package im.shs.tick.security.social;

import cn.hutool.core.util.StrUtil;

import im.shs.tick.security.common.GrantType;
import im.shs.tick.security.common.SocialType;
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
 * third party token granter
 *
 */
public class SocialTokenGranter extends AbstractTokenGranter {

    /**
     * grant type
     */
    private static final String GRANT_TYPE = GrantType.SOCIAL_OPENID.toString();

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
    public SocialTokenGranter(Boolean tenantEnabled,
            AuthenticationManager authenticationManager,
            AuthorizationServerTokenServices tokenServices,
            ClientDetailsService clientDetailsService,
            OAuth2RequestFactory requestFactory) {
        // Passing GRANT_TYPE makes the base class return null for requests whose grant_type
        // differs, so another granter can handle them.
        super(tokenServices, clientDetailsService, requestFactory, GRANT_TYPE);
        this.authenticationManager = authenticationManager;
        this.tenantEnabled = tenantEnabled;
    }

    /**
     * The request parameters are copied into a new LinkedHashMap, so the details later set on the
     * token are a separate map that keeps the request's key order.
     */
    @Override
    protected OAuth2Authentication getOAuth2Authentication(ClientDetails client, TokenRequest tokenRequest) {

        // get request params
        Map<String, String> parameters = new LinkedHashMap<String, String>(tokenRequest.getRequestParameters());
        // A missing key yields null here, and StrUtil.isBlank treats null, empty and whitespace
        // alike, so each case is refused by the checks below.
        String tenantNo = parameters.get("tenantNo");
        String source = parameters.get("source");
        String type = parameters.get("type");
        String code = parameters.get("code");

        // check params
        if (tenantEnabled && StrUtil.isBlank(tenantNo)) {
            // tenantNo is required only when multi tenancy is on; with it off, a blank tenantNo
            // passes and is never read.
            throw new InvalidParameterException("missing parameter tenantNo");
        }
        if (StrUtil.isBlank(source)) {
            throw new InvalidParameterException("missing parameter source");
        }
        if (StrUtil.isBlank(type)) {
            throw new InvalidParameterException("missing parameter type");
        }
        if (StrUtil.isBlank(code)) {
            throw new InvalidParameterException("missing parameter code");
        }

        // construct social authentication token
        Authentication userAuth = new SocialAuthenticationToken(UserSource.getSource(source), SocialType.getType(type), code);
        // With tenancy on, the token is rebuilt to carry tenantNo; otherwise the form without a
        // tenant built just above is kept.
        if (tenantEnabled) {
            userAuth = new SocialAuthenticationToken(
                    tenantNo, UserSource.getSource(source), SocialType.getType(type), code);
        }
        ((AbstractAuthenticationToken) userAuth).setDetails(parameters);

        // social authenticate
        try {
            userAuth = authenticationManager.authenticate(userAuth);
        } catch (AccountStatusException | BadCredentialsException e) {
            // Account status and bad credential failures become InvalidGrantException, which the
            // OAuth2 token endpoint reports as an invalid_grant error; other exceptions from the
            // manager pass through unchanged.
            throw new InvalidGrantException(e.getMessage());
        }

        // A null or unauthenticated result from the manager is also a failed grant, and the
        // message names the code that was tried.
        if (null != userAuth && userAuth.isAuthenticated()) {
            // The OAuth2 request is built from this token request for the given client, so its
            // scopes and parameters come from the caller.
            return new OAuth2Authentication(tokenRequest.createOAuth2Request(client), userAuth);
        } else {
            throw new InvalidGrantException("Could not authenticate code: " + code);
        }
    }

}
