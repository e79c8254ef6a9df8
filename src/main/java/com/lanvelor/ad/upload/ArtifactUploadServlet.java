package com.lanvelor.ad.upload;

import com.lanvelor.ad.DeployItConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

/**
 * Receives artifact files posted as multipart form data, stores each under its own name in the application
 * repository folder and answers with the stored file's path, one line per file. The client then attaches
 * the file to a package with handleUploadedArtifact.
 */
public class ArtifactUploadServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (!ServletFileUpload.isMultipartContent(req)) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Expected a multipart file upload");
            return;
        }
        String repositoryPath = DeployItConfiguration.getInstance().getApplicationRepositoryPath();
        resp.setContentType("text/plain");
        try {
            for (FileItem item : (List<FileItem>) new ServletFileUpload(new DiskFileItemFactory()).parseRequest(req)) {
                if (!item.isFormField()) {
                    File stored = new File(repositoryPath, FilenameUtils.getName(item.getName()));
                    item.write(stored);
                    resp.getWriter().println(stored.getPath());
                }
            }
        } catch (Exception exc) {
            throw new ServletException("Cannot store the uploaded file", exc);
        }
    }
}
