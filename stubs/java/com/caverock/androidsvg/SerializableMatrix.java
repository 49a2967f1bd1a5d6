// Stand-in for the app's androidsvg variant: a Matrix that can be kept with a Serializable document.
package com.caverock.androidsvg;

import android.graphics.Matrix;

import java.io.Serializable;

public class SerializableMatrix extends Matrix implements Serializable {
}
