// Stand-in for the ad network's load error (w1.k_2): an ad error, c() the message.
package w1;

public class k_2 extends a_2 {

    public k_2(String message) {
        super(message);
    }
}
