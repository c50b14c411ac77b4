package com.caverock.androidsvg;

/**
 * Opens the parsed document tree of androidsvg 1.2.1 (its getRootElement is protected) to SVGHelper.
 */
public class SVGAccess {

    public static SVG.Svg root(SVG svg) {
        return svg.getRootElement();
    }
}
