// Stand-in for the ad network's reward item (m2.a_2): a() amount, b() type.
package m2;

public interface a_2 {
    int a();

    String b();
}
