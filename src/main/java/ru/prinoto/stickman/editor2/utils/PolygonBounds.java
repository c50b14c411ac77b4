/*
 * Point-in-polygon test by even-odd ray casting, over vertex arrays converted from boxed Floats.
 */
package ru.prinoto.stickman.editor2.utils;

import android.util.Log;

public class PolygonBounds {
    private int polySides;
    private float[] polyX, polyY;


    public PolygonBounds(Float[] x, Float[] y, int len) {
        setValues(x,y,len);
    }

    /**
     * len sets the vertex count and must not exceed either array's length. Null elements become 0.
     */
    public void setValues(Float[] x, Float[] y, int len){
        polyX = toPrimitive(x,0f);
        polyY = toPrimitive(y,0f);
        polySides = len;
    }
    
    
    public boolean contains(float x, float y) {
        int i, j;
        boolean status = false;
        j = polySides - 1;
        int c = 0;
        // j trails i, so each pass tests edge (j, i), starting with the closing edge from the last
        // vertex to the first. The flag flips when the edge straddles y and its crossing lies left
        // of x. For the square (0,0),(2,0),(2,2),(0,2) and the point (1,1), only the left edge
        // flips, giving true.
        for (i = 0; i < polySides; j = i++) {
            if ((polyY[i] < y && polyY[j] >= y || polyY[j] < y && polyY[i] >= y) &&
                    (polyX[i] + (y - polyY[i]) / (polyY[j] - polyY[i]) * (polyX[j] - polyX[i]) < x) ) {
                status = !status;
                ++c;
                Log.e("!!!!!!!!", "" + c);
            }
        }
        return status;
    }
    
    public static float[] toPrimitive(Float[] in, float nullValue) {
        // A null array gives null and an empty one gives a new empty array.
        if (in == null)
          return null;
        else if (in.length == 0)
          return new float[0];

        float[] ret = new float[in.length];
        for (int i = 0; i < ret.length; ++i) {
          Float b = in[i];
          ret[i] = (b == null ? nullValue : b.floatValue());
        }
        return ret;
      }
}
