/*
 * Immutable record holding one long id; equal ids give equal instances.
 */
package luwa.marlin.rivulet.domain;

public record Benutzer(long id) {
}
