package com.mirarex.city.mall;

import android.app.Activity;

public class PanicProductDetails extends Activity {
}
