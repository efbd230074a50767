/*
 * Settings screen activity with no code beyond the default Activity behavior.
 */
package jp.peldeno.maplerecorder;

import android.app.Activity;

public class Activity_Setting extends Activity
{
}
