// Stand-in for the host framework's main activity, in which the app's screens run. The framework
// is not in this repo; this plain Activity lets a tapped notification open something.
package com.lanronia.firemonkey;

import android.app.Activity;

public class FMXNativeActivity extends Activity
{
}
