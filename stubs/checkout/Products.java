// Stand-in for Solovyev's Android Checkout library (package checkout, 0.x API): the products an app sells, by product type.
package checkout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Products {

    private final Map<String, List<String>> mMap = new HashMap<String, List<String>>();

    public static Products create() {
        return new Products();
    }

    public Products add(String product, List<String> skus) {
        mMap.put(product, new ArrayList<String>(skus));
        return this;
    }
}
