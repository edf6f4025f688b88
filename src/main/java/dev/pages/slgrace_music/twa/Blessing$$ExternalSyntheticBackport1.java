/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package dev.pages.slgrace_music.twa;

public final class Blessing$$ExternalSyntheticBackport1 {
}
