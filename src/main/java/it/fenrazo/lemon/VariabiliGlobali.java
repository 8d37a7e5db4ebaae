/*
 * Holds the app-wide pro flag and limits, read through the Application instance.
 */
package it.fenrazo.lemon;

import android.app.Application;

public class VariabiliGlobali extends Application {
public boolean isProVersion=false;
public int nMaxLavori=2;
public int nMaxPosizioni=5;
}
