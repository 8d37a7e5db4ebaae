/*
 * Keeps one public static list of StoredPosition objects that lives as long as the app process.
 */
package it.fenrazo.lemon;

import WeldeNor.StoredPosition;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class LemonApplication extends Application {
    public static List<StoredPosition> storedPositions = new ArrayList<StoredPosition>();
}
