// Stands in for the SMS SDK's base Application (com.mob.MobApplication): a plain Application here.
package com.mob;

import android.app.Application;

public class MobApplication extends Application {
}
