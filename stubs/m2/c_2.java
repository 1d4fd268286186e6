// Stand-in for the ad network's rewarded-ad load callback (m2.c_2): a() failed, b() loaded.
package m2;

public interface c_2 {
    void a(w1.k_2 error);

    void b(b_2 ad);
}
