// Stand-in for the ads SDK's video options: the local ad has no video, see README.
package x1;

public final class w_2 {
    private w_2() {}

    public static final class a_2 {
        public a_2 b(boolean startMuted) {
            return this;
        }

        public w_2 a() {
            return new w_2();
        }
    }
}
