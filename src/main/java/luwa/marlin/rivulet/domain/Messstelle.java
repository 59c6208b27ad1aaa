/*
 * Immutable record wrapping one long nummer; equality and hashing follow that number.
 */
package luwa.marlin.rivulet.domain;

public record Messstelle(long nummer) {
}
