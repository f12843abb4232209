/*
 * Stand-in for the configuration class of the maker's framework, which no registry serves.
 * getSession() hands on to Spring's RequestContextHolder: the HttpSession of the web request bound
 * to the current thread, and a NullPointerException when no request is bound. An application
 * supplies the real one.
 */
package fr.natsystem.nsconfig;

import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class NsConfig {

    public static HttpSession getSession() {
        return ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest().getSession();
    }
}
