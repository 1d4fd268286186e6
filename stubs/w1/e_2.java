// Stand-in for the ad network's ad request and its builder (w1.e_2, w1.e_2.a_2): carries nothing.
package w1;

public class e_2 {

    private e_2() {
    }

    public static class a_2 {
        // build
        public e_2 c() {
            return new e_2();
        }
    }
}
