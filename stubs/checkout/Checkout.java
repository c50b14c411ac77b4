// Stand-in for Solovyev's Android Checkout library (package checkout, 0.x API): Google Play billing is not here, nothing is ever paid.
package checkout;

public class Checkout {

    private final Billing mBilling;
    private final Products mProducts;

    private Checkout(Billing billing, Products products) {
        mBilling = billing;
        mProducts = products;
    }

    public static Checkout forApplication(Billing billing, Products products) {
        return new Checkout(billing, products);
    }
}
