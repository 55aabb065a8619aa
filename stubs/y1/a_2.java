// Stand-in for the ads SDK's ad configuration: carries nothing, see README.
package y1;

public final class a_2 {
    private a_2() {}

    public static final class a_3 {
        public a_2 c() {
            return new a_2();
        }
    }
}
