/*
 * Names the two products and marks which one supports time-saved figures.
 */
package models;

import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public enum Product {
    JRebel,
    XRebel;

    public boolean supportsTimeSaved() {
        return this == JRebel;
    }

    /**
     * Matches names case-insensitively against each constant in declaration order and returns null
     * when none matches.
     */
    public static Product parse(String toParse) {
        for (Product product : Product.values()) {
            if (toParse.equalsIgnoreCase(product.name())) {
                return product;
            }
        }
        return null;
    }
}
