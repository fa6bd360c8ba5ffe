package com.mirarex.city.mall;

import android.app.Activity;

public class DeliveryCity extends Activity {
}
