/*
 * Sends one empty POST request to a local upload endpoint with Commons HttpClient from a
 * command-line entry point, printing any protocol or I/O failure.
 */
package com.lanvelor.ad.upload;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class UploadTester {
	
	public static void main(String[] args) {
		UploadTester tester = new UploadTester();
		tester.test();
	}

	private void test() {
		HttpClient client = new HttpClient();
		HttpMethod method = new PostMethod("http://localhost:8080/artifactupload/upload.do");
		try {
			// The returned HTTP status code is ignored.
			client.executeMethod(method);
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

}
