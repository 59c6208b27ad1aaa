/*
 * Builds the HTTP service: one database data source, created at start-up, is shared by the import
 * handler, and Undertow routes POST /import and GET /health on the configured host and port.
 */
package luwa.marlin.rivulet.http;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.RoutingHandler;
import io.undertow.util.Methods;

import java.sql.SQLException;

import javax.sql.DataSource;

import luwa.marlin.configuration.ConfiguredNetwork;
import luwa.marlin.database.PegeldatenDatenbank;
import luwa.marlin.logging.Logger;
import luwa.marlin.rivulet.http.handler.DateiimportHandler;
import luwa.marlin.rivulet.http.handler.HealthHandler;

public class WebServer {

  /**
   * The data source is opened first, so a database failure throws before any listener starts;
   * start() returns once the server is listening, and then the startup is logged.
   */
  public void startFor(ConfiguredNetwork network) throws SQLException {
    DataSource dataSource = pegeldatenDataSource();
    RoutingHandler routes = Handlers
        .routing()
        .add(Methods.POST, "/import", new DateiimportHandler(dataSource))
        .add(Methods.GET, "/health", new HealthHandler());
    Undertow
        .builder()
        .addHttpListener(network.port(), network.host())
        .setHandler(routes)
        .build()
        .start();
    Logger.log().info(String.format("Server started and listening on %s:%d.", network.host(), network.port()));
  }

  private DataSource pegeldatenDataSource() throws SQLException {
    return PegeldatenDatenbank.fromSystemEnvironment().createAsDataSource();
  }
}
