/*
 * Starts the service by reading the network settings for the rivulet component and starting the
 * web server on that host and port.
 */
package luwa.marlin.rivulet;

import luwa.marlin.component.Component;
import luwa.marlin.configuration.ConfiguredNetwork;
import luwa.marlin.rivulet.http.WebServer;

public final class Main {

  private Main() {
  }

  public static void main(String[] args) throws Exception {
    ConfiguredNetwork network = ConfiguredNetwork.forService(Component.rivulet);
    new WebServer().startFor(network);
  }
}
