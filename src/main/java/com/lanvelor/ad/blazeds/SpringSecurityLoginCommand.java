package com.lanvelor.ad.blazeds;

import flex.messaging.FlexContext;
import flex.messaging.security.LoginCommand;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.context.SecurityContext;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.context.SecurityContextImpl;
import org.springframework.security.providers.AuthenticationProvider;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * LoginCommand class for plugging Spring Security configuration together with BlazeDS: a BlazeDS
 * <code>LoginCommand</code> that authenticates and authorizes users through Spring Security.
 *
 * Add to the Spring Security roles entry with value "IS_AUTHENTICATED_FULLY" to grant
 * permission to call BlazeDS securedAnnotation service methods.
 *
 * Create Spring Context definition file in Your metadata path with definition
 * for AuthenticationProvider implementation object.
 * E.g.
 * <code>
 *      <b:bean id="authenticationProvider" class="org.springframework.security.providers.dao.DaoAuthenticationProvider">
 *          <b:property name="userDetailsService" ref="userDetailsService"/>
 *          <b:property name="passwordEncoder" ref="passwordEncoder"/>
 *      </b:bean>
 * </code>
 */
public class SpringSecurityLoginCommand implements LoginCommand {
    /**
     * The provider chosen once at construction is used for every login.
     */
    private final AuthenticationProvider provider;

    /**
     * LoginCommand constructor searches for AuthenticationProvider bean
     * definitions in application context.
     * <p/>
     * <b>Requirements:</b>
     * <br/>- <b>Single AuthenticationProvider bean definition must be present</b>
     */
    public SpringSecurityLoginCommand() {
        WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(
                FlexContext.getServletContext());
        // Construction needs a running web application context reachable through FlexContext. It is
        // looked up once, at construction, so this command can only be built inside a running web
        // application.
        Map<String, ? extends AuthenticationProvider> beans = wac.getBeansOfType(AuthenticationProvider.class);
        // Several providers only cause a warning. The first entry of the map is used, so the
        // choice depends on the map's iteration order.
        if (beans.size() > 1) {
            logger.warn("There are more than 1 beans of type " +
                    "[org.springframework.security.providers.AuthenticationProvider] in Spring context definition. " +
                    "The first one was picked as authentication provider.");
        }

        // extract the first entry of the bean map
        Map.Entry<String, ? extends AuthenticationProvider> firstProviderEntry =
                beans.entrySet().iterator().next();
        // With no provider bean, next() throws NoSuchElementException and the command cannot be
        // created.
        this.provider = firstProviderEntry.getValue();
        logger.info(firstProviderEntry.getKey() + " was initialized.");
    }

    /**
     * {@inheritDoc}
     */
    public void start(ServletConfig servletConfig) {
        //nothing to do
    }

    /**
     * {@inheritDoc}
     */
    public void stop() {
        //nothing to do
    }

    /**
     * Create an Authentication instance that represents the provided credentials and log us into Spring Security using the
     * configured Spring Security AuthenticationProvider.
     *
     * @param username the user name
     * @param credentials the credentials to authenticate
     * @return the authenticated principal
     * @throws flex.messaging.security.SecurityException if the credentials are not accepted by Spring Security
     * @see java.security.Principal
     */
    public Principal doAuthentication(String username, Object credentials) {
        if (logger.isDebugEnabled()) {
            logger.debug("Authentication for user [" + username + "] was requested");
        }

        // Spring Security implementers should change the way of getting
        // UsernamePasswordAuthenticationToken object here if other schemes are applied.
        UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(username, credentials);
        try {

            // The token holds the raw username and credentials; the object the provider returns, not
            // this token, becomes the principal.
            // Spring Security implementers should change the way of getting Authentication object here if other schemes are applied.
            Authentication principal = provider.authenticate(token);
            // The authenticated object is stored in the current thread's Spring Security context
            // and also returned as the Flex principal. doAuthorization relies on it being an
            // Authentication.
            SecurityContext context = setSpringSecurityContext(principal);

            if (logger.isDebugEnabled()) {
                List<String> authorities = new ArrayList<String>();
                for (GrantedAuthority ga : context.getAuthentication().getAuthorities()) {
                    authorities.add(ga.getAuthority());
                }
                logger.debug("User [" + username + "] was authenticated with the roles [" +
                        StringUtils.join(authorities, ",") + "]");
            }

            return principal;
        } catch (AuthenticationException e) {
            // Only AuthenticationException is translated to a Flex SecurityException with code
            // "Server.Authentication". Other runtime exceptions from the provider propagate
            // unchanged.
            flex.messaging.security.SecurityException se = new flex.messaging.security.SecurityException();
            se.setCode("Server.Authentication");
            se.setMessage(e.getMessage());

            // the failure reason is passed to the client
            logger.error(se.getCode() + ": " + se.getMessage());

            throw se;
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean doAuthorization(Principal principal, List roles) {
        if (logger.isDebugEnabled()) {
            logger.debug("Authorization for [" + principal.getName() + "] was requested");
        }

        // Spring Security authorizes principals of type org.springframework.security.Authentication only
        if (principal instanceof Authentication) {
            // This re-binds the principal to the current thread, since authorization may run on a
            // different thread than the login.
            SecurityContext context = setSpringSecurityContext((Authentication) principal);

            boolean authorized = false;
            // Without that flag, one granted authority must match a listed role. An empty roles
            // list therefore never authorizes.
            if (!roles.contains("IS_AUTHENTICATED_FULLY")) {
                for (GrantedAuthority ga : context.getAuthentication().getAuthorities()) {
                    if (roles.contains(ga.getAuthority())) {
                        authorized = true;
                        break;
                    }
                }
            } else {

                // if IS_AUTHENTICATED_FULLY security flag is present
                // authorize user in the source context
                authorized = true;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("User [" + principal.getName() + "] was " +
                        (authorized ? "authorized" : "NOT authorized") + " to proceed.");
            }

            return authorized;
        }

        String msg = "Expected principal " + principal + " to be an instance of " + Authentication.class;
        logger.error(msg);
        throw new IllegalArgumentException(msg);
    }

    /**
     * Set up Spring Security context for
     * further authorization or authentication processing.
     *
     * @param principal Authentication object
     * @return Spring Security SecurityContext object.
     */
    private SecurityContext setSpringSecurityContext(Authentication principal) {
        SecurityContext context = SecurityContextHolder.getContext();
        if (context == null) {
            context = new SecurityContextImpl();
        }
        context.setAuthentication(principal);
        return context;
    }

    /**
     * Clear the Spring Security context and the Flex user principal.
     *
     * @param principal the authenticated principal
     * @return always true
     */
    public boolean logout(Principal principal) {
        if (logger.isDebugEnabled()) {
            logger.debug("Logout for [" + principal.getName() + "] was requested");
        }

        // Clears both the Spring Security context and the Flex principal. The result is always
        // true.
        SecurityContextHolder.getContext().setAuthentication(null);
        FlexContext.setUserPrincipal(null);
        return true;
    }

    /**
     * Instance field initializers run before any constructor body, so the logger is already set
     * when the constructor uses it.
     */
    protected final Logger logger = Logger.getLogger(SpringSecurityLoginCommand.class);
}
