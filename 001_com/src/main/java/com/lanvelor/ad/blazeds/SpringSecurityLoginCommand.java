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
 * BlazeDS <code>LoginCommand</code> that authenticates and authorizes users through Spring Security.
 */
public class SpringSecurityLoginCommand implements LoginCommand {

    protected final Logger logger = Logger.getLogger(SpringSecurityLoginCommand.class);
    private final AuthenticationProvider provider;

    @SuppressWarnings("unchecked")
    public SpringSecurityLoginCommand() {

        // The Spring root web application context is looked up once, at construction, through the
        // Flex servlet context, so this command can only be built inside a running web
        // application.
        final WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(FlexContext.getServletContext());
        final Map<String, AuthenticationProvider> beans = wac.getBeansOfType(AuthenticationProvider.class);
        if (beans.size() > 1) {
        logger.warn("There are more than 1 beans of type [org.springframework.security.providers.AuthenticationProvider] " +
                "in Spring context definition. The first one was picked as authentication provider.");
        }
        // Whichever entry the bean map yields first becomes the provider; with no
        // AuthenticationProvider bean, next() throws and the command cannot be created.
        final Map.Entry<String, AuthenticationProvider> firstProviderEntry = beans.entrySet().iterator().next();
        provider = firstProviderEntry.getValue();
        logger.info(firstProviderEntry.getKey() + " was initialized.");
    }

    public void start(final ServletConfig servletConfig) {
    }

    public void stop() {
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
    public Principal doAuthentication(final String username, final Object credentials) {
        if (logger.isDebugEnabled()) {
            logger.debug("Authentication for user [" + username + "] was requested");
        }
        // The token holds the raw username and credentials; the object the provider returns, not
        // this token, becomes the principal.
        final UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(username, credentials);
        try {
            final Authentication principal = provider.authenticate(token);
            final SecurityContext context = setSpringSecurityContext(principal);
            if (logger.isDebugEnabled()) {
                final List<String> authorities = new ArrayList<String>();
                for (GrantedAuthority ga : context.getAuthentication().getAuthorities()) {
                    authorities.add(ga.getAuthority());
                }
                logger.debug("User [" + username + "] was authenticated with the roles [" + StringUtils.join(authorities, ",") + "]");
            }
            return principal;
        }
        catch (AuthenticationException e) {
            // The Spring failure becomes a Flex SecurityException with code Server.Authentication,
            // so the client receives an authentication fault carrying the original message.
            final flex.messaging.security.SecurityException se = new flex.messaging.security.SecurityException();
            se.setCode("Server.Authentication");
            se.setMessage(e.getMessage());
            logger.error(se.getCode() + ": "+ se.getMessage());
            throw se;
        }
    }

    @SuppressWarnings("unchecked")
    public boolean doAuthorization(final Principal principal, final List roles) {
        if (logger.isDebugEnabled()) {
            logger.debug("Authorization for [" + principal.getName() + "] was requested");
        }

        // Only Spring Authentication objects, such as those returned by doAuthentication, can be
        // checked; any other principal raises an error instead of being denied.
        if (!(principal instanceof Authentication)) {
            final String msg = "Expected principal "+ principal + " to be an instance of " + Authentication.class;
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        final SecurityContext context = setSpringSecurityContext((Authentication) principal);
        boolean authorized = false;
        // A required role of IS_AUTHENTICATED_FULLY admits any principal that reaches here without
        // looking at authorities; otherwise one matching authority is enough, and an empty role
        // list denies.
        if (!roles.contains("IS_AUTHENTICATED_FULLY")) {
            for (GrantedAuthority ga : context.getAuthentication().getAuthorities()) {
                if (roles.contains(ga.getAuthority())) {
                    authorized = true;
                    break;
                }
            }
        }
        else {
            authorized = true;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("User [" + principal.getName() + "] was " + (authorized?"authorized":"NOT authorized") + " to proceed.");
        }
        return authorized;
    }

    private SecurityContext setSpringSecurityContext(final Authentication principal) {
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
    public boolean logout(final Principal principal) {
        if (logger.isDebugEnabled()) {
            logger.debug("Logout for [" + principal.getName() + "] was requested");
        }
        // Both the Spring holder's authentication and the Flex user principal are cleared, and the
        // result is always true.
        SecurityContextHolder.getContext().setAuthentication(null);
        FlexContext.setUserPrincipal(null);
        return true;
    }
}
