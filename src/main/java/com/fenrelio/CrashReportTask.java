/*
 * Sends one crash report as an HTTP form POST from a Runnable, then stops the reporting service
 * that created it. The constructor stores the target URL and the report fields. run builds a
 * URL-encoded body, posts it once, and then shuts down the client and calls stopSelf on the
 * service.
 */
package com.fenrelio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

final class CrashReportTask implements Runnable {
  
  private ErrorReporterService reporter;
  private String url;
  
  /**
   * Report fields sent as form values. version is the only field checked for null, and when it is
   * null it is left out of the body.
   */
  private String callStack, threadName, appName, version;
  
  CrashReportTask(ErrorReporterService errorReporterService, String url, String threadName, String callStack, String appName, String version) {
    this.reporter = errorReporterService;
    this.url = url;
    this.threadName = threadName;
    this.callStack = callStack;
    this.appName = appName;
    this.version = version;
  }

  public final void run() {

    DefaultHttpClient client = new DefaultHttpClient();
    HttpPost post = new HttpPost(url);

    List<NameValuePair> nvpList = new ArrayList<NameValuePair>();
    nvpList.add(new BasicNameValuePair("threadname", threadName));
    nvpList.add(new BasicNameValuePair("callstack", callStack));
    nvpList.add(new BasicNameValuePair("application", appName));
    
    if (version != null) {
      nvpList.add(new BasicNameValuePair("version", version));
    }

    try {
      // With UTF-8, non-ASCII characters in the stack trace are sent as percent-encoded bytes. An
      // encoding failure here is an IOException, so it is handled by the same catch.
      post.setEntity(new UrlEncodedFormEntity(nvpList, "UTF-8"));
      client.execute(post);
      
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Runs after a caught IOException too, so the connections close (the response unread) and
    // the service stops whether or not the post went through.
    client.getConnectionManager().shutdown();
    reporter.stopSelf();
  }
}
