/*
 * Streams the request body back unchanged as a PDF download. GET is handled like POST, and the
 * Content-Disposition header is built from the method and name parameters.
 */
package com.lanvelor.ad.reporting;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PdfConverterServlet extends HttpServlet {
	private static final long serialVersionUID = 3719606277986229141L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		int contentLength = req.getContentLength();
		String method = req.getParameter("method");
		String name = req.getParameter("name");
		ServletInputStream si = req.getInputStream();

		ServletOutputStream stream = resp.getOutputStream();
		resp.setContentType("application/pdf");
		// The response length is taken from the request, since the body is copied byte for byte.
		resp.setContentLength(contentLength);

		// Line breaks from request parameters must not end up in the header
		resp.setHeader("Content-Disposition", (method + ";filename=" + name).replaceAll("[\r\n]", ""));

		copyStreams(si, stream, 100);

		stream.close();
	}

	private void copyStreams(InputStream inStream, OutputStream outStream, int flushCount) throws IOException {
		int currentByte;
		int flushCounter = 0;
		while ((currentByte = inStream.read()) != -1) {
			outStream.write(currentByte);
			// Post-increment compares the old value, so with flushCount 100 a flush happens after
			// every 102 bytes: the test first succeeds when the counter reads 101.
			if (flushCounter++ > flushCount) {
				outStream.flush();
				flushCounter = 0;
			}
		}
		// Flushes whatever is left after the last full interval.
		outStream.flush();
	}
}
