package im.shs.tick.security.user;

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
 * user password token granter
 *
 */
public class UserPasswordTokenGranter extends AbstractTokenGranter {

    /**
     * grant type
     */
    private static final String GRANT_TYPE = GrantType.USER_PASSWORD.toString();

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
    public UserPasswordTokenGranter(Boolean tenantEnabled,
            AuthenticationManager authenticationManager,
            AuthorizationServerTokenServices tokenServices,
            ClientDetailsService clientDetailsService,
            OAuth2RequestFactory requestFactory) {
        // Registering GRANT_TYPE with the base class means this granter only handles token
        // requests whose grant_type matches it; the base class skips all others.
        super(tokenServices, clientDetailsService, requestFactory, GRANT_TYPE);
        this.authenticationManager = authenticationManager;
        this.tenantEnabled = tenantEnabled;
    }


    /**
     * Builds a username password authentication, adding tenantNo when multi tenant is enabled, and
     * binds the result to the client's OAuth2 request.
     */
    @Override
    protected OAuth2Authentication getOAuth2Authentication(ClientDetails client, TokenRequest request) {

        // get request params
        Map<String, String> parameters = new LinkedHashMap<String, String>(request.getRequestParameters());
        String tenantNo = parameters.get("tenantNo");
        String source = parameters.get("source");
        String username = parameters.get("username");
        String password = parameters.get("password");
        // The password goes no further than the token's credentials: the details keep the rest.
        parameters.remove("password");

        // check params
        if (tenantEnabled && StrUtil.isBlank(tenantNo)) {
            // tenantNo is required only when multi tenant is enabled. Blank covers null, empty and
            // whitespace only values, so a password of spaces is rejected here.
            throw new InvalidParameterException("missing parameter tenantNo");
        }
        if (StrUtil.isBlank(source)) {
            throw new InvalidParameterException("missing parameter source");
        }
        if (StrUtil.isBlank(username)) {
            throw new InvalidParameterException("missing parameter username");
        }
        if (StrUtil.isBlank(password)) {
            throw new InvalidParameterException("missing parameter password");
        }

        // construct username-password authentication token
        Authentication userAuth = new UserPasswordAuthenticationToken(UserSource.getSource(source), username, password);
        // With multi tenant enabled the token is rebuilt to carry tenantNo, which the check above
        // guarantees is not blank.
        if (tenantEnabled) {
            userAuth = new UserPasswordAuthenticationToken(tenantNo, UserSource.getSource(source), username, password);
        }
        ((AbstractAuthenticationToken) userAuth).setDetails(parameters);

        // user password authenticate
        try {
            // The copied request parameters, without the password, travel as details, so the
            // provider can read any extra keys.
            userAuth = this.authenticationManager.authenticate(userAuth);
        } catch (AccountStatusException e) {
            // Both caught types map to invalid grant with the original message. Any other
            // authentication exception passes through unchanged.
            throw new InvalidGrantException(e.getMessage());
        } catch (BadCredentialsException e) {
            throw new InvalidGrantException(e.getMessage());
        }

        // A null result and an unauthenticated token are refused the same way, and the message
        // names the submitted username.
        if (null != userAuth && userAuth.isAuthenticated()) {
            return new OAuth2Authentication(request.createOAuth2Request(client), userAuth);
        } else {
            throw new InvalidGrantException("Could not authenticate user: " + username);
        }
    }

}
