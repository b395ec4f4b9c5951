/*
 * Stand-in for lifecycle's view model under its shrunk name.
 */
package androidx.lifecycle;

public class M_2 {
}
