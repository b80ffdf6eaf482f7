/*
 * Calls a catalog service's REST API through Spring's RestTemplate with basic authentication and
 * returns the decoded response bodies. The constructor fetches the API version once, and every
 * later URL is the navigator URL + /api/ + that version + an endpoint path. Lookups are GET
 * requests with a query string; entity and relation paging are POST requests whose JSON body
 * carries the cursor mark, the query and the page limit.
 */
package com.wellerix.enterprise.cnav;

import com.wellerix.enterprise.cnav.models.CNavOptions;
import com.wellerix.enterprise.cnav.models.EntitiesWithCursorMark;
import com.wellerix.enterprise.cnav.models.Namespace;
import com.wellerix.enterprise.cnav.models.ObjectsWithCursorMark;
import com.wellerix.enterprise.cnav.models.Property;
import com.wellerix.enterprise.cnav.models.RelationsWithCursorMark;
import com.fasterxml.jackson.core.io.JsonStringEncoder;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class RestClient {
  private static final Logger LOG = LoggerFactory.getLogger(RestClient.class);

  public static final String SOURCE_NAME_S3 = "S3";

  private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
  private static final String HTTP_HEADER_CONTENT_TYPE_APPLICATION_JSON = "application/json";
  private static final String HTTP_HEADER_AUTHORIZATION = "Authorization";
  private static final String HTTP_HEADER_BASIC = "Basic ";

  private static final String USER_NAME_PASSWORD_FORMAT = "%s:%s";
  private static final String API_URL_PREFIX = "/api/";
  private static final String API_URL_MODELS = "/models";
  private static final String API_URL_VERSION_PREFIX = API_URL_PREFIX + "version";
  private static final String API_URL_NAMESPACES = API_URL_MODELS + "/namespaces";
  private static final String API_URL_PROPERTIES = API_URL_MODELS + "/namespaces/%s/properties";
  private static final String API_URL_MAPPINGS = API_URL_MODELS + "/properties/mappings";
  private static final String API_URL_ENTITIES = "/entities";
  private static final String API_URL_RELATIONS = "/relations";

  private static final String API_URL_ENTITIES_PAGING = "/entities/paging";
  private static final String API_URL_RELATIONS_PAGING = "/relations/paging";

  private static final String URL_FORMAT_CLUSTER = "sourceType:CLUSTER AND originalName:%s";
  private static final String URL_FORMAT_SOURCES = "type:SOURCE AND clusterName:%s";
  private static final String URL_FORMAT_SOURCE_S3 = "type:SOURCE AND originalName:S3";

  /**
   * With mark *, query Q and limit 10000 this gives { "cursorMark": "*","query":
   * "Q","limit":10000}; callers escape the query for JSON first, but the mark is inserted as is.
   */
  private static final String CURSOR_MARK_POST_REQUEST_FORMAT = "{ \"cursorMark\": \"%s\",\"query\": \"%s\",\"limit\":%d}";

  private static final String STR_STAR = "*";

  private CNavOptions options;
  /**
   * Null until setApiVersion runs; getApiUrl puts it into every URL built after the constructor.
   */
  private String apiVersion;

  public RestClient(CNavOptions options) {
    this.options = options;
    setApiVersion();
  }

  public <T> T sendRequest(String url, HttpMethod method, Class<? extends T> resultClass) {
    return sendRequest(url, method, resultClass, null);
  }

  /**
   * Builds a new RestTemplate and new auth headers on each call; the payload, when present,
   * becomes the request body. Any exception is logged and rethrown unchanged.
   */
  private <R, T> T sendRequest(String url, HttpMethod method, Class<? extends T> resultClass, R requestPayload) {
    try {
      if (options.isDebug()) {
        LOG.info(String.format("%s: %s", url, requestPayload == null ? "" : requestPayload));
      }

      RestTemplate restTemplate = newRestTemplate();
      HttpHeaders headers = getAuthHeaders();
      HttpEntity<?> request = requestPayload == null ?
              new HttpEntity(headers) :
              new HttpEntity(requestPayload, headers);

      // RestTemplate's message converters turn the response body into resultClass, such as
      // Namespace[] or EntitiesWithCursorMark.
      ResponseEntity<? extends T> response = restTemplate.exchange(url, method, request, resultClass);

      return response.getBody();
    } catch (Exception ex) {
      LOG.error("Error writing: " + ex.getMessage(), ex);
      throw ex;
    }
  }

  private RestTemplate newRestTemplate() {
    // When SSL is set, requests go through an Apache HttpClient-backed request factory instead of
    // the default one.
    if (options.getSSL()) {
      CloseableHttpClient httpClient = HttpClients.custom().setSSLContext(null).setSSLHostnameVerifier(null).build();
      HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
      requestFactory.setHttpClient(httpClient);
      return new RestTemplate(requestFactory);
    }

    return new RestTemplate();
  }

  private HttpHeaders getAuthHeaders() {
    // Joins username and password as user:password and Base64-encodes the result, so "a:b" is sent
    // as "Basic YTpi".
    String plainCreds = String.format(USER_NAME_PASSWORD_FORMAT, options.getUsername(), options.getPassword());
    byte[] plainCredsBytes = plainCreds.getBytes();
    byte[] base64CredsBytes = Base64.encodeBase64(plainCredsBytes);
    String base64Creds = new String(base64CredsBytes);

    HttpHeaders headers = new HttpHeaders();
    headers.add(HTTP_HEADER_AUTHORIZATION, HTTP_HEADER_BASIC + base64Creds);
    headers.add(HTTP_HEADER_CONTENT_TYPE, HTTP_HEADER_CONTENT_TYPE_APPLICATION_JSON);

    return headers;
  }

  /**
   * With version v9, getFullURL("/models/namespaces") becomes the navigator URL +
   * /api/v9/models/namespaces.
   */
  String getApiUrl() {
    return joinUrlPath(options.getNavigatorURL(), API_URL_PREFIX + getApiVersion());
  }

  private String getApiVersion() {
    return apiVersion;
  }

  public String getFullURL(String component) {
    return getApiUrl() + component;
  }

  private String getFullURLWithQueryString(String component, String queryString) {
    return getFullURLWithQueryString(component, "?query=", queryString);
  }

  private String getFullURLWithQueryString(String component, String queryPrefix, String queryString) {
    return getFullUrl(component) + queryPrefix + queryString;
  }

  private String getFullUrl(String component) {
    return getApiUrl() + component;
  }

  private void setApiVersion() {
    // The guard limits the version lookup to one request per instance.
    if (!StringUtils.isEmpty(apiVersion)) return;

    // Built straight on the navigator URL, because getApiUrl needs the version this request is
    // fetching.
    String url = options.getNavigatorURL() + API_URL_VERSION_PREFIX;
    apiVersion = sendRequest(url, HttpMethod.GET, String.class);
  }

  private static String joinUrlPath(String base, String component) {
    return base + component;
  }

  public Namespace[] fetchNamespaces() {
    return sendRequest(getFullURL(API_URL_NAMESPACES), HttpMethod.GET, Namespace[].class);
  }

  public Property[] fetchProperties(String namespaceName) {
    // Namespace ns gives the path /models/namespaces/ns/properties.
    String request = String.format(API_URL_PROPERTIES, namespaceName);
    return sendRequest(getFullURL(request), HttpMethod.GET, Property[].class);
  }

  public Object fetchMappings() {
    return sendRequest(getFullURL(RestClient.API_URL_MAPPINGS), HttpMethod.GET, Object.class);
  }

  public Object fetchCluster(String clusterName) {
    // Cluster c1 gives the query sourceType:CLUSTER AND originalName:"c1", while "*" stays
    // unquoted.
    String url = getFullURLWithQueryString(API_URL_ENTITIES,
            String.format(URL_FORMAT_CLUSTER, getQuotedString(clusterName)));

    return sendRequest(url, HttpMethod.GET, Object.class);
  }

  public <T> T fetchSources(String clusterName, Class<T> resultClass) {
    String url = getFullURLWithQueryString(API_URL_ENTITIES,
            String.format(URL_FORMAT_SOURCES, getQuotedString(clusterName)));

    return sendRequest(url, HttpMethod.GET, resultClass);
  }

  public <T> T fetchSourcesForS3(Class<T> resultClass) {
    String url = getFullURLWithQueryString(API_URL_ENTITIES, URL_FORMAT_SOURCE_S3);

    return sendRequest(url, HttpMethod.GET, resultClass);
  }

  /**
   * Same as fetchRelationsWithCursorMark except for the endpoint and the result type; the page
   * size comes from options on every call.
   */
  public ObjectsWithCursorMark fetchEntitiesWithCursorMark(String currentCursorMark, String query) {
    String requestPayload = String.format(
            CURSOR_MARK_POST_REQUEST_FORMAT,
            currentCursorMark, new String(JsonStringEncoder.getInstance().quoteAsString(query)), options.getPageLimit());

    return sendRequest(getFullURL(API_URL_ENTITIES_PAGING), HttpMethod.POST, EntitiesWithCursorMark.class, requestPayload);
  }

  public ObjectsWithCursorMark fetchRelationsWithCursorMark(String currentCursorMark, String query) {
    String requestPayload = String.format(
            CURSOR_MARK_POST_REQUEST_FORMAT,
            currentCursorMark, new String(JsonStringEncoder.getInstance().quoteAsString(query)), options.getPageLimit());

    return sendRequest(getFullURL(API_URL_RELATIONS_PAGING), HttpMethod.POST, RelationsWithCursorMark.class, requestPayload);
  }

  // "*" is passed through unquoted so it still acts as a wildcard
  private String getQuotedString(String clusterName) {
    return clusterName.equalsIgnoreCase(STR_STAR) ? clusterName : String.format("\"%s\"", clusterName);
  }
}
