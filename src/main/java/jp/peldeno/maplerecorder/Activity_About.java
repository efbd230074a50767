/*
 * Declares an empty activity that adds nothing to the platform Activity.
 */
package jp.peldeno.maplerecorder;

import android.app.Activity;

public class Activity_About extends Activity {

}
