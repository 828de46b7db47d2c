/*
 * Holds one int resource identifier constant, set in a static initializer.
 */
package app.res;

public final class ResIds {
    public static final int abc_vector_test;

    static {
        abc_vector_test = 2131165302;
    }

    private ResIds() {
    }
}
