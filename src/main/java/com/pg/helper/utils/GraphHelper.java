/*
 * Calls Microsoft Graph as the app itself. requestToken posts the client id and secret to the
 * tenant's token endpoint and returns the parsed JSON answer. call fetches a fresh token that way
 * before each Graph request, and folds every failure into a status of -1. isSuccess reports -1 as
 * a failure, just like any non-2xx status. One HttpClient, fixed to HTTP/1.1, is shared by all
 * calls.
 */
package com.pg.helper.utils;

import com.pg.helper.constant.PCHelperConstant;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;

/**
 * Microsoft sign-in and Graph calls of the gateway's app (settings loginUrl, tenantId, clientId,
 * clientSecret, graphUrl).
 */
public class GraphHelper {

  private static Logger logger = LogManager.getLogger(GraphHelper.class);

  public static final String GRAPH_SCOPE = "https://graph.microsoft.com/.default";

  private static HttpClient httpClient =
      HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

  private GraphHelper() {
  }

  /**
   * Asks the sign-in endpoint for an app token (client credentials) of the given scope.
   *
   * @return the answer: access_token, expires_in ...
   */
  public static Document requestToken(String scope) throws IOException, InterruptedException {
    // Form values are URL-encoded because the body is sent as application/x-www-form-urlencoded;
    // without that, a secret holding & or = would split into extra fields.
    String form = "grant_type=client_credentials&client_id=" + encode("clientId") + "&client_secret="
        + encode("clientSecret") + "&scope=" + URLEncoder.encode(scope, StandardCharsets.UTF_8);
    HttpRequest request = HttpRequest
        .newBuilder(URI.create(PCHelperConstant.getPropertyFileValue("loginUrl") + "/"
            + PCHelperConstant.getPropertyFileValue("tenantId") + "/oauth2/v2.0/token"))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(BodyPublishers.ofString(form)).build();
    HttpResponse<String> response = httpClient.send(request, BodyHandlers.ofString());
    // A non-2xx answer becomes an IOException, which call then turns into -1.
    if (!isSuccess(response.statusCode())) {
      throw new IOException("token request refused with " + response.statusCode());
    }
    return Document.parse(response.body());
  }

  /**
   * Calls Graph at {graphUrl}/{path} with a new token.
   *
   * @return the HTTP status, or -1 when sign-in or Graph could not be reached
   */
  public static int call(String method, String path, byte[] body, String contentType) {
    try {
      // No token is cached, so each Graph call costs one extra sign-in request.
      String token = requestToken(GRAPH_SCOPE).getString("access_token");
      URI graph = URI.create(PCHelperConstant.getPropertyFileValue("graphUrl"));
      URI uri = new URI(graph.getScheme(), graph.getRawAuthority(), graph.getPath() + "/" + path, null, null);
      HttpRequest.Builder builder = HttpRequest.newBuilder(uri).header("Authorization", "Bearer " + token)
          .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofByteArray(body));
      if (contentType != null) {
        builder.header("Content-Type", contentType);
      }
      // Only the status is kept; the response body is discarded.
      int status = httpClient.send(builder.build(), BodyHandlers.discarding()).statusCode();
      logger.debug("graph " + method + " " + path + " : " + status);
      return status;
    } catch (IOException | URISyntaxException e) {
      logger.error("graph " + method + " " + path + " failed : " + e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so the job thread can still see it, then falls through to
      // return -1.
      Thread.currentThread().interrupt();
    }
    return -1;
  }

  /**
   * Integer division keeps the hundreds digit: 204 gives 2, which is true, while 404 gives 4 and
   * -1 gives 0, which are both false.
   */
  public static boolean isSuccess(int status) {
    return status / 100 == 2;
  }

  private static String encode(String key) {
    return URLEncoder.encode(PCHelperConstant.getPropertyFileValue(key), StandardCharsets.UTF_8);
  }
}
