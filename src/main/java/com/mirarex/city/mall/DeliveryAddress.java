package com.mirarex.city.mall;

import android.app.Activity;

public class DeliveryAddress extends Activity {
}
