// Stand-in for Google Play Billing's ConsumeParams: b() builder, b(token) purchase token, a() build.
package billing;

public class ConsumeParams {
    // read by the stand-in BillingClient
    public final String token;

    private ConsumeParams(String token) {
        this.token = token;
    }

    // newBuilder
    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        private String token;

        // setPurchaseToken
        public Builder b(String token) {
            this.token = token;
            return this;
        }

        // build
        public ConsumeParams a() {
            return new ConsumeParams(token);
        }
    }
}
