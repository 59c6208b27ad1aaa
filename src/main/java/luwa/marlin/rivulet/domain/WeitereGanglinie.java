/*
 * Immutable record holding one long id, compared and hashed by that id.
 */
package luwa.marlin.rivulet.domain;

public record WeitereGanglinie(long id) {
}
