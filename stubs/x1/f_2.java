// Stand-in for the ads SDK's ad request: carries nothing, see README.
package x1;

public final class f_2 {
    private f_2() {}

    public static final class a_2 {
        public f_2 c() {
            return new f_2();
        }
    }
}
