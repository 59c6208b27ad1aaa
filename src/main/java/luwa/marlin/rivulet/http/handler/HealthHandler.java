/*
 * Replies to each request it handles with a plain-text OK.
 */
package luwa.marlin.rivulet.http.handler;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

public class HealthHandler implements HttpHandler {

  @Override
  public void handleRequest(HttpServerExchange exchange) {
    exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/plain");
    // Sending ends the exchange, so headers must be set beforehand.
    exchange.getResponseSender().send("OK");
  }
}
