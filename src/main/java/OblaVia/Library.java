/*
 * Holds one method that returns true and does nothing else.
 */
package OblaVia;

public class Library {
    public boolean someLibraryMethod() {
        return true;
    }
}
