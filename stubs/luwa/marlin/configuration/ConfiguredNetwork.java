// Stand-in for the luwa.marlin shared library, which is not published: a small working
// replacement written from rivulet's calls (see README).
package luwa.marlin.configuration;

import luwa.marlin.component.Component;

public final class ConfiguredNetwork {

  private final String host;
  private final int port;

  private ConfiguredNetwork(String host, int port) {
    this.host = host;
    this.port = port;
  }

  // Reads <COMPONENT>_HOST and <COMPONENT>_PORT, e.g. RIVULET_HOST and RIVULET_PORT.
  public static ConfiguredNetwork forService(Component component) {
    String prefix = component.name().toUpperCase();
    String host = System.getenv().getOrDefault(prefix + "_HOST", "localhost");
    int port = Integer.parseInt(System.getenv().getOrDefault(prefix + "_PORT", "8080"));
    return new ConfiguredNetwork(host, port);
  }

  public String host() {
    return host;
  }

  public int port() {
    return port;
  }
}
