/*
 * Relays any HTTP request to a caller-supplied http(s) URL and streams the upstream reply back to
 * the client. The handler first checks the cloud's license, then admits the caller either by token
 * (from the header, or decoded from the code parameter) or by four shared-file keys plus a
 * matching password hash; every failure on the key path answers 404. It then checks the target's
 * scheme and resolved addresses with isInternalHost and builds the outgoing headers, using
 * isHopByHop to drop connection-level ones. The call runs on one RestTemplate per controller,
 * built by createRestTemplate so that upstream statuses and encodings pass through unchanged.
 */
package com.zallavia.bluvault.backup.controller;

import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.paracloud.element.SharedFileImageElement;
import com.zallavia.share.service.SharedFileImageService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Controller;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.client.RestTemplate;

@Controller
public class BackupProxyController extends com.zallavia.bluvault.udc.controller.BaseController {

  private static final Logger logger = LogManager.getLogger(BackupProxyController.class);
  /**
   * Created once when the controller is instantiated and shared by every request it handles.
   */
  private final RestTemplate restTemplate = createRestTemplate();
  @Autowired
  LicenseService licenseService;

  @Autowired
  SharedFileImageService sharedFileImageService;

  /**
   * Forwards the incoming request to the target URL and copies the upstream status, headers and
   * body back to the client.
   *
   * <p>Access is granted by a valid token (header or base64 "code" parameter) or, failing that, by
   * the shared-file keys and optional password hash. Hop-by-hop headers are not forwarded and
   * X-Forwarded-* headers are added.
   */
  @RequestMapping(value = "cloud/{cloudName}/proxy/stream")
  public void streamProxy(
      @PathVariable("cloudName") String cloudName,
      @RequestParam(value = "target") String target,
      @RequestParam(value = "code", required = false) String code,
      @RequestParam(value = "key12", required = false) String key12,
      @RequestParam(value = "key14", required = false) String key14,
      @RequestParam(value = "key18", required = false) String key18,
      @RequestParam(value = "key20", required = false) String key20,
      @RequestParam(value = "passwordHash", required = false) String passwordHash,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {

    logger.debug("entered proxy api");

    // AUTH: header first, fallback to code
    String token = request.getHeader("token");
    // The header wins whenever it is non-empty, so code is decoded only when the header is missing
    // or empty.
    if (StringUtils.isEmpty(token) && !StringUtils.isEmpty(code)) {
      token = decodeBase64UTFString(code);
    }

    CloudLicenseTo cl = licenseService.validateLicense(cloudName);
    int cloudId = cl.getCloud().getCloudId();

    if (!checkLicense(cl, response)) return;

    // The shared-file checks run only when performAuthorization returns false; a passing token
    // skips every key and password check below.
    if (!performAuthorization(cloudId, cloudName, token, response, null)) {
      // All four keys are required, and any blank one ends the request with 404 before the lookup
      // runs.
      if (StringUtils.isBlank(key12)
          || StringUtils.isBlank(key14)
          || StringUtils.isBlank(key18)
          || StringUtils.isBlank(key20)) {
        response.setStatus(HttpStatus.NOT_FOUND.value());
        return;
      }
      SharedFileImageElement fileImageElement =
          sharedFileImageService.getSharedFileInfo(key12, key14, key18, key20);
      if (fileImageElement == null) {
        response.setStatus(HttpStatus.NOT_FOUND.value());
        return;
      }
      // A file with a non-empty stored hash needs a supplied hash. A file without one accepts any
      // hash or none, because the comparison below is skipped when the stored hash is empty.
      if (StringUtils.isEmpty(passwordHash)
          && !StringUtils.isEmpty(fileImageElement.getPasswordHash())) {
        response.setStatus(HttpStatus.NOT_FOUND.value());
        return;
      }
      // The comparison uses exact string equality, so the caller must send the stored hash
      // verbatim, including its letter case.
      if (!StringUtils.isEmpty(fileImageElement.getPasswordHash())
          && !fileImageElement.getPasswordHash().equals(passwordHash)) {
        response.setStatus(HttpStatus.NOT_FOUND.value());
        return;
      }
    }

    // Target URI, including its query parameters
    URI uri;
    try {
      // URI.create throws IllegalArgumentException on malformed input, which the catch turns into
      // a 400.
      uri = URI.create(target);
      logger.debug("target URI: " + target);

    } catch (Exception e) {
      logger.error("Invalid target URL {}", e.getMessage());
      response.sendError(HttpStatus.BAD_REQUEST.value(), "Invalid target URL");
      return;
    }
    // Any scheme beginning with "http", such as http or https, passes; a relative target with no
    // scheme, or ftp, gets 400.
    if (uri.getScheme() == null || !uri.getScheme().startsWith("http")) {
      logger.error("Unsupported URL scheme {}", target);
      response.sendError(HttpStatus.BAD_REQUEST.value(), "Unsupported URL scheme");
      return;
    }
    try {
      // The host is null for targets with no authority part, such as "http:/path", and those get
      // 403. isInternalHost resolves the name, so a lookup failure is possible here.
      if (uri.getHost() == null || isInternalHost(uri.getHost())) {
        logger.error("Target host not allowed {}", target);
        response.sendError(HttpStatus.FORBIDDEN.value(), "Target host not allowed");
        return;
      }
    } catch (UnknownHostException e) {
      logger.error("Unknown target host {}", target);
      response.sendError(HttpStatus.BAD_REQUEST.value(), "Invalid target URL");
      return;
    }
    // --- Build upstream headers ---
    HttpHeaders headers = new HttpHeaders();

    // request.getHeader returns only the first value, so a repeated client header is forwarded
    // with its first value only. The token and cookies are never sent upstream, and content-length
    // is skipped because the body callback sets it from the buffered body.
    Collections.list(request.getHeaderNames())
        .forEach(
            header -> {
              String h = header.toLowerCase();
              if (!isHopByHop(h)
                  && !"token".equals(h)
                  && !"cookie".equals(h)
                  && !"accept-encoding".equalsIgnoreCase(h)
                  && !"content-length".equalsIgnoreCase(h)) {
                headers.set(header, request.getHeader(header));
              }
            });

    // --- X-Forwarded headers ---
    String xff = request.getHeader("x-forwarded-for");
    String clientIp = request.getRemoteAddr();
    // The client address is appended to any existing chain: an incoming "A" from remote address B
    // becomes "A, B", and with no header it is just B.
    headers.set("x-forwarded-for", xff == null || xff.isBlank() ? clientIp : xff + ", " + clientIp);
    headers.set("x-forwarded-proto", request.getScheme());
    // The original Host is removed above as hop-by-hop so the upstream sees the target's own host;
    // the original value is preserved here instead.
    String host = request.getHeader("host");
    if (host != null && !host.isBlank()) {
      headers.set("x-forwarded-host", host);
    }

    // --- Execute using HTTP method ---
    HttpMethod method = HttpMethod.valueOf(request.getMethod());
    restTemplate.execute(
        uri,
        method,
        clientRequest -> {
          clientRequest.getHeaders().putAll(headers);

          // If method has body, copy request stream
          if (!method.equals(HttpMethod.GET) && !method.equals(HttpMethod.HEAD)) {
            byte[] body = StreamUtils.copyToByteArray(request.getInputStream());
            clientRequest.getHeaders().setContentLength(body.length);
            clientRequest.getBody().write(body);
          }
        },
        clientResponse -> {
          // Status and headers are set before any body bytes are copied, because the servlet
          // response commits once output is written and they can no longer change after that.
          response.setStatus(clientResponse.getStatusCode().value());
          clientResponse
              .getHeaders()
              .forEach(
                  (key, value) -> {
                    // Headers such as transfer-encoding are left out so the servlet container
                    // frames the reply itself. Every other header is added once per value, which
                    // keeps repeated headers.
                    if (!isHopByHop(key)) {
                      value.forEach(v -> response.addHeader(key, v));
                    }
                  });
          StreamUtils.copy(clientResponse.getBody(), response.getOutputStream());
          return null;
        });
  }

  /**
   * Returns true if any resolved address is loopback, wildcard, link-local, site-local, multicast
   * or IPv6 unique-local. For unique-local, masking the first byte with 0xfe matches both 0xfc and
   * 0xfd; for example, fd00:: gives 0xfd & 0xfe = 0xfc.
   */
  private boolean isInternalHost(String host) throws UnknownHostException {
    for (InetAddress a : InetAddress.getAllByName(host)) {
      if (a.isLoopbackAddress()
          || a.isAnyLocalAddress()
          || a.isLinkLocalAddress()
          || a.isSiteLocalAddress()
          || a.isMulticastAddress()
          || (a instanceof Inet6Address && (a.getAddress()[0] & 0xfe) == 0xfc)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The input is lowercased before lookup, so "Connection" and "connection" match alike. The set
   * is rebuilt on every call.
   */
  private boolean isHopByHop(String header) {
    return Set.of(
            "host",
            "connection",
            "keep-alive",
            "proxy-authenticate",
            "proxy-authorization",
            "te",
            "trailer",
            "transfer-encoding",
            "upgrade",
            "proxy-connection",
            "expect")
        .contains(header.toLowerCase());
  }

  private RestTemplate createRestTemplate() {
    // With content compression disabled, the client neither adds Accept-Encoding nor decompresses,
    // so a compressed upstream body and its content-encoding header reach the client byte for
    // byte.
    CloseableHttpClient httpClient =
        HttpClients.custom().disableContentCompression().build(); // keep original encoding
    HttpComponentsClientHttpRequestFactory factory =
        new HttpComponentsClientHttpRequestFactory(httpClient);
    RestTemplate template = new RestTemplate(factory);
    // Without this handler, RestTemplate would throw on 4xx and 5xx replies before the response
    // callback runs, and the client would never see the upstream status.
    template.setErrorHandler(clientResponse -> false); // every upstream status is copied back
    return template;
  }
}
