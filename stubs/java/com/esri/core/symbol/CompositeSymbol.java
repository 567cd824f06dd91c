// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.symbol.CompositeSymbol (written from the app's calls).
package com.esri.core.symbol;

import java.util.ArrayList;
import java.util.List;

/**
 * Several symbols drawn in the order they were added.
 */
public class CompositeSymbol implements Symbol {

    private final List<Symbol> symbols = new ArrayList<Symbol>();

    public CompositeSymbol() {
    }

    public void add(Symbol symbol) {
        symbols.add(symbol);
    }

}
