// Stand-in for the ad network's ad error (w1.a_2): c() the message.
package w1;

public class a_2 {
    private final String message;

    public a_2(String message) {
        this.message = message;
    }

    // getMessage
    public String c() {
        return message;
    }
}
