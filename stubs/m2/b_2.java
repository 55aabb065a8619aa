// Stand-in for the ads SDK's native ad options: the local ad ignores them, see README.
package m2;

import x1.w_2;

public final class b_2 {
    private b_2() {}

    public static final class a_2 {
        public a_2 h(w_2 videoOptions) {
            return this;
        }

        public a_2 c(int adChoicesPlacement) {
            return this;
        }

        public b_2 a() {
            return new b_2();
        }
    }
}
