/*
 * Extends Spring's UserDetailsService with lookups by user name, mobile number, social login code
 * and a role switch, each in a variant with tenantNo and one without. Every method, the standard
 * loadUserByUsername included, has a default that throws UsernameNotFoundException with Spring
 * Security's localized bad-credentials message. Implementations therefore override only the
 * lookups they support, and any path left unimplemented fails as bad credentials.
 */
package im.shs.tick.security.service;

import im.shs.tick.security.common.SocialType;
import im.shs.tick.security.common.UserSource;

import org.springframework.security.core.SpringSecurityMessageSource;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public interface UserDetailsService extends org.springframework.security.core.userdetails.UserDetailsService {

    /**
     * The plain username lookup fails by default, so a standard provider that calls only this
     * method rejects every login unless an implementation overrides it.
     */
    @Override
    default UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        // Uses the bad-credentials message key rather than a user-not-found text, so the message
        // does not reveal whether the user exists.
        throw new UsernameNotFoundException(SpringSecurityMessageSource.getAccessor()
                .getMessage("AbstractUserDetailsAuthenticationProvider.badCredentials"));
    }

    default UserDetails loadByUserName(String tenantNo, UserSource source, String username)
            throws UsernameNotFoundException {
        throw new UsernameNotFoundException(SpringSecurityMessageSource.getAccessor()
                .getMessage("AbstractUserDetailsAuthenticationProvider.badCredentials"));
    }

    /**
     * Tenant-less variant of the lookup above; source still picks which kind of user is searched.
     */
    default UserDetails loadByUserName(UserSource source, String username) throws UsernameNotFoundException {
        throw new UsernameNotFoundException(SpringSecurityMessageSource.getAccessor()
                .getMessage("AbstractUserDetailsAuthenticationProvider.badCredentials"));
    }

    /**
     * Only the mobile number identifies the user here; the signature carries no password or SMS
     * code.
     */
    default UserDetails loadByMobile(String tenantNo, UserSource source, String mobile)
            throws UsernameNotFoundException {
        throw new UsernameNotFoundException(SpringSecurityMessageSource.getAccessor()
                .getMessage("AbstractUserDetailsAuthenticationProvider.badCredentials"));
    }

    default UserDetails loadByMobile(UserSource source, String mobile) throws UsernameNotFoundException {
        throw new UsernameNotFoundException(SpringSecurityMessageSource.getAccessor()
                .getMessage("AbstractUserDetailsAuthenticationProvider.badCredentials"));
    }

    /**
     * Identifies the user by a code of the given SocialType rather than by a name or number.
     */
    default UserDetails loadBySocial(String tenantNo, UserSource source, SocialType type, String code)
            throws UsernameNotFoundException {
        throw new UsernameNotFoundException(SpringSecurityMessageSource.getAccessor()
                .getMessage("AbstractUserDetailsAuthenticationProvider.badCredentials"));
    }

    default UserDetails loadBySocial(UserSource source, SocialType type, String code) throws UsernameNotFoundException {
        throw new UsernameNotFoundException(SpringSecurityMessageSource.getAccessor()
                .getMessage("AbstractUserDetailsAuthenticationProvider.badCredentials"));
    }

    /**
     * Takes user and department ids instead of a login identifier; the default fails the same way
     * as the lookups.
     */
    default UserDetails switchUserRole(String tenantNo, UserSource source, Integer userId, Integer deptId)
            throws UsernameNotFoundException {
        throw new UsernameNotFoundException(SpringSecurityMessageSource.getAccessor()
                .getMessage("AbstractUserDetailsAuthenticationProvider.badCredentials"));
    }

    default UserDetails switchUserRole(UserSource source, Integer userId, Integer deptId)
            throws UsernameNotFoundException {
        throw new UsernameNotFoundException(SpringSecurityMessageSource.getAccessor()
                .getMessage("AbstractUserDetailsAuthenticationProvider.badCredentials"));
    }

}
