package com.mirarex.city.mall;

import android.app.Activity;

public class ProductDetails extends Activity {
}
