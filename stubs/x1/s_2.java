// Stand-in for the ads SDK's request configuration: carries nothing, see README.
package x1;

public final class s_2 {
    private s_2() {}

    public static final class a_2 {
        public s_2 a() {
            return new s_2();
        }
    }
}
