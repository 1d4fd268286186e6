// Stand-in for the ad network's full-screen content callback (w1.j_2): b() dismissed, c() failed to show, e() shown.
package w1;

public interface j_2 {
    void b();

    void c(a_2 error);

    void e();
}
