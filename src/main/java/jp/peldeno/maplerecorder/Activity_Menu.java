/*
 * Declares an empty activity with no behaviour beyond the platform Activity.
 */
package jp.peldeno.maplerecorder;

import android.app.Activity;

public class Activity_Menu extends Activity {

}
