// Stand-in for Google Play Billing's AcknowledgePurchaseParams: b() builder, b(token) purchase token, a() build.
package billing;

public class AcknowledgeParams {

    private AcknowledgeParams() {
    }

    // newBuilder
    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        // setPurchaseToken: the stand-in store owns nothing to acknowledge, so the token is not kept
        public Builder b(String token) {
            return this;
        }

        // build
        public AcknowledgeParams a() {
            return new AcknowledgeParams();
        }
    }
}
