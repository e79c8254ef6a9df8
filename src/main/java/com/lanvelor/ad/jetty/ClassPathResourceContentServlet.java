package com.lanvelor.ad.jetty;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * Serves the resources of a classpath package, e.g. GET /index.html serves web/index.html for package "web".
 * A path ending in / serves its index.html; what is not in the package gives 404.
 */
public class ClassPathResourceContentServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final String packageName;

    public ClassPathResourceContentServlet(String packageName) {
        this.packageName = packageName;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String path = req.getPathInfo() == null ? req.getServletPath() : req.getServletPath() + req.getPathInfo();
        if (path.endsWith("/")) {
            path += "index.html";
        }
        InputStream in = getClass().getClassLoader().getResourceAsStream(packageName + path);
        if (in == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try {
            resp.setContentType(getServletContext().getMimeType(path));
            IOUtils.copy(in, resp.getOutputStream());
        } finally {
            in.close();
        }
    }
}
